/*
 * Lets the user pick how a reminder repeats (once, every day or weekly) from a checkbox list and
 * returns the choice as an int index. The selection is kept as a description string that the
 * adapter compares against each row, and item clicks update it and rebind the list. On OK the
 * string's position in the fixed list is handed to the listener.
 */
package com.garvefen.hp.app.todo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.utils.SingleAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectTypeDialog extends AlertDialog implements View.OnClickListener {
    private OnSelectValueListener mListener;
    private ArrayList<String> mList;
    /**
     * Holds a description string, not the int type; the adapter's equals check and the indexOf on
     * OK both match it against mList entries.
     */
    private String mCheckType = RemindInfo.TYPE_ONCE;

    public SelectTypeDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
    }

    public SelectTypeDialog setListener(OnSelectValueListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * The int is turned into its description by RemindInfo.getTypeDesc so it can be matched
     * against the list strings.
     */
    public SelectTypeDialog setType(int type) {
        mCheckType = RemindInfo.getTypeDesc(type);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_todo_type);

        init();
    }

    private void init() {

        mList = new ArrayList<>();
        // This order defines the int sent on OK: once is 0, every day is 1, weekly is 2.
        mList.add(RemindInfo.TYPE_ONCE);
        mList.add(RemindInfo.TYPE_EVERYDAY);
        mList.add(RemindInfo.TYPE_WEEKLY);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.repet);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setSelected(true);

        Adapter adapter = new Adapter(getContext(), mList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebinding every row checks the clicked entry's box and clears the previously
                // checked one.
                mCheckType = (String) parent.getAdapter().getItem(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_ok:
                // indexOf gives -1 if mCheckType equals none of the three entries; the dialog
                // stays open after notifying the listener.
                mListener.selected(this, mList.indexOf(mCheckType));
                break;
        }
    }

    public interface OnSelectValueListener {
        void selected(SelectTypeDialog dialog, int type);
    }

    /**
     * Binds each description to the row text and checks the box when it equals mCheckType.
     */
    class Adapter extends SingleAdapter<String> {

        public Adapter(Context context, List<String> list) {
            super(context, R.layout.item_accessory, list);
        }

        @Override
        public void itemSet(@NonNull SingleViewHolder holder, int position) {
            String item = getItem(position);
            holder.view(R.id.tv_desc, TextView.class).setText(item);
            holder.view(R.id.cb, CheckBox.class).setChecked(item.equals(mCheckType));
        }
    }
}
