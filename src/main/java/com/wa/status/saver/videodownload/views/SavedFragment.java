/*
 * Grid page of saved status files, built like the recent page except that the StatusAdapter gets
 * false as its third argument. The page fills itself from StatusMgr's saved list as soon as its
 * view is created. A long press opens MainActivity's multi-select, the download action saves
 * through StatusMgr, and a media tap opens the viewer on a copy of the shown paths. reload and
 * updateEmptyVisibility use the adapter and empty view made in onCreateView, so they work only
 * after it has run.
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

public class SavedFragment extends Fragment implements StatusAdapter.StatusClickListener {
    public RecyclerView recyclerView;
    private ImageView emptyView;
    public StatusAdapter listAdapter;

    private Context mContext;

    /**
     * The framework rebuilds the page through this constructor; onAttach then takes the context.
     */
    public SavedFragment() {
    }

    public SavedFragment(Context context) {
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
        this.recyclerView.setLayoutManager(new GridLayoutManager(mContext, MainActivity.getCol(mContext)));
        this.listAdapter = new StatusAdapter(this.mContext, new ArrayList<String>(), false);
        this.listAdapter.setStatusClickListener(this);
        this.recyclerView.setAdapter(listAdapter);
        // Unlike the recent page, this one loads StatusMgr's saved paths at creation instead of
        // waiting for a caller to reload it.
        reload(StatusMgr.getInstance().savedStatusPaths);
        return root;
    }

    public void reload(ArrayList<String> statusPaths) {
        this.listAdapter.swapStatus(statusPaths);
        updateEmptyVisibility();
    }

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
        // Hand a copy of the list to the viewer
        ArrayList<String> array = new ArrayList<>();
        // The copy keeps the same paths in the same order, so position still points at the tapped
        // item.
        for (String s : this.listAdapter.statusPaths) {
            array.add(s);
        }
        ((MainActivity)AppUtils.mainActivity).showPop(position, array);
    }
}
