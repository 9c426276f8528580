/*
 * Binds each RoleManagementEntity in the inherited list to one list row. The row shows a title,
 * name, head name, phone and address, plus a modify link. getView fills the row and uses the
 * entry's data state to choose between the detail block and a no-content placeholder. The modify
 * link opens ModifyingRoleInformationActivity with that entry's title and type.
 */
package com.draroren.nongfutong.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroren.nongfutong.R;
import com.draroren.nongfutong.core.entity.RoleManagementEntity;
import com.draroren.nongfutong.ui.view.ModifyingRoleInformationActivity;

public class RoleManagementAdapter extends BasicAdapter<RoleManagementEntity> {

    /**
     * Used to inflate rows and to start the edit screen from the modify link; the same context is
     * also passed to the base adapter.
     */
    private Context context;

    public RoleManagementAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any data is set.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int i) {
        return list == null ? null : list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so an id names the same entry only while the list
        // order stays unchanged.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; every text and visibility below is set again on each
        // call, so nothing from the previous entry carries over.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.role_management_list_item_layout, null);
        }
        RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.role_management_list_item_title_layout);
        TextView title = (TextView) view.findViewById(R.id.role_management_list_item_title);
        TextView imgColor = (TextView) view.findViewById(R.id.role_management_list_item_img);
        TextView name = (TextView) view.findViewById(R.id.role_management_list_item_name);
        TextView people = (TextView) view.findViewById(R.id.role_management_list_item_people);
        TextView telePhone = (TextView) view.findViewById(R.id.role_management_list_item_tele_phone);
        TextView address = (TextView) view.findViewById(R.id.role_management_list_item_address);
        TextView modify = (TextView) view.findViewById(R.id.role_management_list_item_modify);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.role_management_list_item_content_layout);
        TextView noContentLayout = (TextView) view.findViewById(R.id.role_management_list_item_nocontent_layout);

        title.setText(list.get(position).getTitle());
        name.setText(list.get(position).getName());
        people.setText(list.get(position).getHead_name());
        telePhone.setText(list.get(position).getTel());
        address.setText(list.get(position).getAddress());

        // Data state "0" shows the placeholder and hides the details; any other value, including
        // null, shows the details. The constant is on the left so a null state does not throw.
        if("0".equals(list.get(position).getData_state())){
            noContentLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }else{
            noContentLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind, so the modify link on a recycled row reads the
        // entry at its current position.
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ModifyingRoleInformationActivity.class);
                intent.putExtra("title",list.get(position).getTitle());
                intent.putExtra("type",list.get(position).getType());
                context.startActivity(intent);
            }
        });
        return view;
    }
}
