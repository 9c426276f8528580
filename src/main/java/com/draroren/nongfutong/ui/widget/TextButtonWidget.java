/*
 * Compound row that inflates text_button_layout into itself, showing a message in a TextView and a
 * button whose clicks go to a NavigationOnClickListener. Callers set the text with setContent and
 * the listener with setNavigationOnclick.
 */
package com.draroren.nongfutong.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroren.nongfutong.R;

public class TextButtonWidget extends LinearLayout implements View.OnClickListener{

    /**
     * Must be set through setNavigationOnclick before the button is clicked, since clicks call it
     * with no null check.
     */
    private NavigationOnClickListener navigationOnClickListener;
    private TextView content;
    private Button navigation;
    /**
     * Only the Context constructor exists, so the widget is created in code and cannot be inflated
     * from XML, which needs an AttributeSet constructor.
     */
    public TextButtonWidget(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.text_button_layout, this);
        initView();
        setListener();
    }

    private void initView() {
        content=(TextView)findViewById(R.id.content);
        navigation=(Button)findViewById(R.id.navigation);
    }

    public void setContent(String message) {
        content.setText(message);
    }
    private void setListener() {
        navigation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigationOnClickListener.onNavigationClick();
            }
        });
    }
    public void setNavigationOnclick(NavigationOnClickListener navigationOnClickListener) {
        this.navigationOnClickListener=navigationOnClickListener;
    }
    @Override
    public void onClick(View v) {
        // Forwards only clicks from the navigation button's id to the listener; other views are
        // ignored.
        if(v.getId()==R.id.navigation)
        {
            navigationOnClickListener.onNavigationClick();
        }
    }
    /**
     * 导航按钮点击监听
     */
    public interface NavigationOnClickListener {
        abstract void onNavigationClick();
    }
}
