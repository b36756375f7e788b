/*
 * Grid page of recent status files. onCreateView sets up a StatusAdapter (third argument true)
 * with an empty list, and the grid fills only when a caller passes paths to reload. The adapter
 * reports taps back here. A long press opens MainActivity's multi-select, the download action
 * saves the path through StatusMgr, and a media tap opens the viewer at that position over the
 * adapter's list.
 */
package com.wa.status.saver.videodownload.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wa.status.saver.videodownload.AppUtils;
import com.wa.status.saver.videodownload.MainActivity;
import com.wa.status.saver.videodownload.R;
import com.wa.status.saver.videodownload.data.StatusMgr;

import java.util.ArrayList;

public class RecentFragment extends Fragment implements StatusAdapter.StatusClickListener {

    public RecyclerView recyclerView;
    private ImageView emptyView;
    public StatusAdapter listAdapter;

    private Context mContext;

    /**
     * The framework rebuilds the page through this constructor; onAttach then takes the context.
     */
    public RecentFragment() {
    }

    public RecentFragment(Context context) {
        this.mContext = context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.status_fragment, viewGroup, false);
        this.emptyView = root.findViewById(R.id.id_empty_bg);
        this.recyclerView = root.findViewById(R.id.id_recycler_view);
        // The column count comes from MainActivity.getCol for the current context.
        this.recyclerView.setLayoutManager(new GridLayoutManager(mContext, MainActivity.getCol(mContext)));
        this.listAdapter = new StatusAdapter(this.mContext, new ArrayList<String>(), true);
        this.listAdapter.setStatusClickListener(this);
        this.recyclerView.setAdapter(listAdapter);
        return root;
    }

    /**
     * Must be called after onCreateView, because listAdapter and emptyView are null before it
     * runs.
     */
    public void reload(ArrayList<String> statusPaths) {
        this.listAdapter.swapStatus(statusPaths);
        updateEmptyVisibility();
    }

    /**
     * The empty-state image is visible only when the adapter holds no paths.
     */
    public void updateEmptyVisibility() {
        this.emptyView.setVisibility(listAdapter.statusPaths.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onStatusLongClick(int position, String statusPath) {
        ((MainActivity)AppUtils.mainActivity).showMultiOperation();
    }

    @Override
    public void onStatusDownloadClick(int position, String statusPath) {
        StatusMgr.getInstance().saveStatusPath(statusPath);
    }

    @Override
    public void onStatusMediaClick(int position, String statusPath) {
        ((MainActivity)AppUtils.mainActivity).showPop(position, this.listAdapter.statusPaths);
    }
}
