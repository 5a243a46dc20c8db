/*
 * Binds a list of recharge items to list rows, showing each item's name, text and price, and
 * passing row taps to an optional listener. getView reuses a recycled row when it carries a
 * ViewHolder tag. Otherwise it inflates the row layout and tags it with a new holder. The holder
 * is cleared and then filled from the item at that position.
 */
package talvimex.sip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.RechargeItem;

import java.util.List;

public class RechargeListAdapter extends BaseUserAdapter<RechargeItem> {
    private static final String TAG = "RechargeListAdapter";

    /**
     * Receives the tapped row's item. It may be null, in which case getView adds no click handler.
     */
    private IOnItemClick iItemClick;

    public RechargeListAdapter(Context context, List<RechargeItem> list, IOnItemClick iItemClick) {
        super(context, list);
        this.iItemClick = iItemClick;
    }

    /**
     * Replaces the listener; only rows bound after this call get the new one.
     */
    public void setItemClick(IOnItemClick l) {
        iItemClick = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = null;
        }

        // A recycled view without a ViewHolder tag is treated like no view at all, so a fresh row
        // is inflated.
        if (holder == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.listview_recharge_item, null);

            holder = new ViewHolder();
            holder.viewInit(convertView);
            convertView.setTag(holder);
        } else {
            // Blanks the reused row first, so a null item at this position shows empty text rather
            // than the previous item's values.
            holder.clear();
        }

        final RechargeItem rechargeItem = list.get(position);
        if(rechargeItem != null) {
            holder.tvName.setText(rechargeItem.getName());
            holder.tvDesc.setText(rechargeItem.getText());
            // The %.0f pattern prints no decimals, so a real money value of 29.6 reads ￥30.
            holder.tvFee.setText(String.format("￥%.0f", rechargeItem.getRealMoney()));
        }

        if (iItemClick != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row's handler captures its own item, so a tap reports the item bound
                    // when the row was last drawn.
                    iItemClick.onItemClicked(rechargeItem);
                }
            });
        }

        return convertView;
    }

    public interface IOnItemClick extends BaseUserAdapter.IItemClick<RechargeItem> {
    }

    public static class ViewHolder {
        public View layoutRoot;
        public TextView tvName;
        public TextView tvFee;
        public TextView tvDesc;

        /**
         * Must run once on a freshly inflated row before clear is called or any text is set, since
         * those use these fields.
         */
        public void viewInit(View convertView) {
            layoutRoot = convertView.findViewById(R.id.layout_root);
            tvName = convertView.findViewById(R.id.tv_name);
            tvFee = convertView.findViewById(R.id.tv_price);
            tvDesc = convertView.findViewById(R.id.tv_desc);
        }

        public void clear() {
            tvName.setText("");
            tvFee.setText("");
            tvDesc.setText("");
        }
    }
}
