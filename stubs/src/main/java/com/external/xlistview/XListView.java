package com.external.xlistview;

/**
 * Stand-in for the XListView pull-to-refresh list library (not served by any registry):
 * only its nested refresh/load-more listener, which ActivityRecharges implements.
 */
public class XListView {
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
