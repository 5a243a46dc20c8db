/*
 * Binds recharge log entries to list rows, showing each entry's creation date and money amount and
 * passing row taps to an optional listener. Rows are recycled through a ViewHolder stored as the
 * view's tag. A view without one is replaced by a freshly inflated row whose holder looks up its
 * child views once. A reused row is blanked before the entry's values are written.
 */
package talvimex.sip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.RechargeLogItem;

import java.util.List;

public class RechargeLogListAdapter extends BaseUserAdapter<RechargeLogItem> {
    private static final String TAG = "RechargeLogListAdapter";

    /**
     * When null, rows get no click handler.
     */
    private IOnItemClick iItemClick;

    public RechargeLogListAdapter(Context context, List<RechargeLogItem> list, IOnItemClick iItemClick) {
        super(context, list);
        this.iItemClick = iItemClick;
    }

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

        // Covers both a null convertView and a recycled view whose tag holds no holder.
        if (holder == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.listview_recharge_log_item, null);

            holder = new ViewHolder();
            holder.viewInit(convertView);
            convertView.setTag(holder);
        } else {
            // Clearing matters when the entry at this position is null: the row then stays blank
            // instead of showing the last entry drawn into it.
            holder.clear();
        }

        final RechargeLogItem logItem = list.get(position);
        if(logItem != null) {
            holder.tvCreateTime.setText(logItem.getCreatedate());
            // Concatenating with an empty string turns the amount into text, so a money value of
            // 50 shows as 50.
            holder.tvFee.setText("" + logItem.getMoney());
        }

        if (iItemClick != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final local logItem lets the handler report the entry bound to this row.
                    iItemClick.onItemClicked(logItem);
                }
            });
        }

        return convertView;
    }

    public interface IOnItemClick extends BaseUserAdapter.IItemClick<RechargeLogItem> {
    }

    public static class ViewHolder {
        public View layoutRoot;
        public ImageView ivHeader;
        public TextView tvName;
        public TextView tvFee;
        public TextView tvCreateTime;

        /**
         * Caches the row's child views so later binds skip the lookups; it runs once per inflated
         * row.
         */
        public void viewInit(View convertView) {
            layoutRoot = convertView.findViewById(R.id.layout_root);
            ivHeader = convertView.findViewById(R.id.iv_header);
            tvName = convertView.findViewById(R.id.tv_name);
            tvFee = convertView.findViewById(R.id.tv_fee);
            tvCreateTime = convertView.findViewById(R.id.create_time);
        }

        public void clear() {
            tvName.setText("");
            tvFee.setText("");
            tvCreateTime.setText("");
        }
    }
}
