/*
 * Stand-in for the Baidu map search service (plain stand-in): the base of search results.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		/**
		 * This stub has only NO_ERROR, while the SDK's enum also carries error values.
		 */
		NO_ERROR
	}

	public ERRORNO error;
}
