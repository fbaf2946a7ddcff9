/*
 * Binds each account row from a cursor into an inflated list-item layout, showing the name and a
 * detail line while the id and type views stay hidden. "GEN" accounts show their group name as the
 * detail; any other type shows area, place and address, then phone and mobile on a second line.
 */
package com.tornera.smartlink;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class AccountsListAdapter extends CursorAdapter {
    SmartLinkHelper syncUtil = new SmartLinkHelper();
    public AccountsListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView txtAcID = view.findViewById(R.id.AcID);
        TextView txtAcName = view.findViewById(R.id.AcName);
        TextView txtAcDetails = view.findViewById(R.id.AcDesc);
        TextView txtAcType = view.findViewById(R.id.AcType);

        txtAcID.setText(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        txtAcName.setText(cursor.getString(cursor.getColumnIndexOrThrow("ACC_NAME")));
        txtAcType.setText(cursor.getString(cursor.getColumnIndex("ACC_TYPE")));

        // ACC_TYPE must be non-null here, because equals is called on the cursor value itself.
        if (cursor.getString(cursor.getColumnIndex("ACC_TYPE")).equals("GEN")) {
            txtAcDetails.setText(cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME")));
        } else {
            // Example: area "North", place "Town", address "Main St", phone "123", mobile "456"
            // gives "North Town Main St\n123 456"; a null column shows as the text "null" through
            // string concatenation.
            txtAcDetails.setText(cursor.getString(cursor.getColumnIndexOrThrow("AREA"))
                    + " " + cursor.getString(cursor.getColumnIndexOrThrow("PLACE"))
                    + " " + cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS")) + "\n"
                    + cursor.getString(cursor.getColumnIndexOrThrow("PHONE"))
                    + " " + cursor.getString(cursor.getColumnIndexOrThrow("MOBILE")));
        }
        // Id and type are set but hidden, so each row shows only the name and details.
        txtAcID.setVisibility(View.GONE);
        txtAcType.setVisibility(View.GONE);
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup parent) {
        // Inflates without attaching to parent; CursorAdapter then calls bindView to fill the new
        // row.
        return LayoutInflater.from(ctx).inflate(R.layout.accounts_list, parent, false);
    }
}
