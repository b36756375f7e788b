/*
 * Shows status media files, given as file paths, as a grid of thumbnails and tracks which ones the
 * user has selected. It uses one of two layouts, fixed by the recent flag: the recent layout adds
 * download controls, and the other is for saved items. A HashSet of checked paths holds the
 * selection. Edit mode, turned on and off by MainActivity callbacks, shows checkboxes, and
 * onCheckedChanged acts as select-all. Bulk save and delete go through the StatusMgr singleton.
 * Each selection change reports the count back through a cast to MainActivity, so the context must
 * be that activity.
 */
package com.wa.status.saver.videodownload.views;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wa.status.saver.videodownload.MainActivity;
import com.wa.status.saver.videodownload.R;
import com.wa.status.saver.videodownload.data.StatusMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.FloatViewHolder>
        implements CompoundButton.OnCheckedChangeListener, MainActivity.EditorListener {

    /**
     * Each callback gets the adapter position captured when the row was bound, plus the file path
     * of the status.
     */
    public interface StatusClickListener {
        void onStatusMediaClick(int position, String mediaPath);

        void onStatusLongClick(int position, String mediaPath);

        void onStatusDownloadClick(int position, String mediaPath);
    }

    /**
     * An inner class, so it reads the adapter's isRecent; in the saved layout the three download
     * fields stay null, so download methods must only see recent holders.
     */
    public class FloatViewHolder extends RecyclerView.ViewHolder {
        ImageView statusImageView, playVideoImageView, downloadImageView, checkImageView;
        FrameLayout downloadButton, downloadMask, checkButton;

        public FloatViewHolder(View itemView) {
            super(itemView);
            statusImageView = itemView.findViewById(R.id.status_image);
            playVideoImageView = itemView.findViewById(R.id.video_play_button);
            // Download controls only exist in the recent-status layout
            if (isRecent) {
                downloadImageView = itemView.findViewById(R.id.id_card_download_state);
                downloadButton = itemView.findViewById(R.id.id_card_download);
                downloadMask = itemView.findViewById(R.id.id_recent_mask);
            }
            checkImageView = itemView.findViewById(R.id.id_card_check_state);
            checkButton = itemView.findViewById(R.id.id_card_check);
        }
    }

    private Context mContext;
    public ArrayList<String> statusPaths;
    StatusClickListener statusClickListener;

    /**
     * Keyed by path, so selecting the same file twice still counts once; it survives swapStatus
     * and is emptied only by the clear paths below.
     */
    public HashSet<String> checkedStatusPaths;

    /**
     * Set once in the constructor; it picks the layout, the holder's download fields and which
     * selection rules apply.
     */
    private boolean isRecent;

    public StatusAdapter(Context context, ArrayList<String> items, boolean recent) {
        mContext = context;
        statusPaths = items;
        isRecent = recent;
        checkedStatusPaths = new HashSet<>();
    }

    @NonNull
    @Override
    public FloatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The holder constructor looks up the download views only when isRecent is true, so the
        // layout chosen here must match that flag.
        View view = inflater.inflate(isRecent ? R.layout.status_recent_view : R.layout.status_saved_view, parent, false);
        return new FloatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FloatViewHolder holder, int position) {
        // Captured once per bind; the click listeners below report this value even if the list
        // shifts before the user taps.
        int p = holder.getAdapterPosition();
        String statusPath = statusPaths.get(position);
        // The file extension picks the loader: for "x.mp4" the play overlay is shown and Glide
        // decodes a frame as a bitmap from the file Uri. A path with none of the three extensions
        // loads nothing and leaves the overlay as the recycled view had it.
        if (statusPath.endsWith(".jpg")) {
            holder.playVideoImageView.setVisibility(View.INVISIBLE);
            Glide.with(mContext)
                    .load(statusPath)
                    .into(holder.statusImageView);
        } else if (statusPath.endsWith(".gif")) {
            holder.playVideoImageView.setVisibility(View.INVISIBLE);
            Glide.with(mContext)
                    .load(statusPath)
                    .error(R.color.white)
                    .placeholder(R.color.white)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.statusImageView);
        } else if (statusPath.endsWith(".mp4")) {
            holder.playVideoImageView.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .asBitmap()
                    .load(Uri.fromFile(new File(statusPath)))
                    .into(holder.statusImageView);
        }

        holder.itemView.setTag(statusPath);

        if (isRecent) {

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    statusClickListener.onStatusDownloadClick(p, statusPath);
                    updateDownloadState(holder, statusPath);
                }
            });
            // Returning false for an already saved path leaves the long press unconsumed;
            // otherwise it toggles selection and notifies the listener.
            holder.downloadButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (isRecent) {
                        if (StatusMgr.getInstance().didSavedStatusPath(statusPath)) {
                            return false;
                        }
                        checkClick(holder, statusPath);
                        statusClickListener.onStatusLongClick(p, statusPath);
                        return true;
                    }

                    checkClick(holder, statusPath);
                    statusClickListener.onStatusLongClick(p, statusPath);
                    return true;
                }
            });

            // Called on every bind because recycled holders keep whatever icon the previous path
            // set.
            updateDownloadState(holder, statusPath);

            // In recent edit mode, saved files cannot be selected: their checkbox is removed and a
            // mask covers the card, while unsaved ones get a tappable checkbox.
            if (isEditMode) {
                if (!StatusMgr.getInstance().didSavedStatusPath(statusPath)) {
                    holder.checkButton.setVisibility(View.VISIBLE);
                    holder.checkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkClick(holder, statusPath);
                        }
                    });
                    holder.downloadMask.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkButton.setVisibility(View.GONE);
                    holder.downloadMask.setVisibility(View.VISIBLE);
                }
                updateCheckState(holder, statusPath);
            } else {
                holder.downloadMask.setVisibility(View.INVISIBLE);
                holder.checkButton.setVisibility(View.GONE);
            }

        } else {

            // In the saved list every item is selectable; the click handler toggles membership
            // inline, the same way checkClick does.
            if (isEditMode) {
                holder.checkButton.setVisibility(View.VISIBLE);
                holder.checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkedStatusPaths.contains(statusPath)) {
                            checkedStatusPaths.remove(statusPath);
                        } else {
                            checkedStatusPaths.add(statusPath);
                        }

                        updateCheckState(holder, statusPath);
                    }
                });
                updateCheckState(holder, statusPath);
            } else {
                holder.checkButton.setVisibility(View.GONE);
            }
        }

        holder.statusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusClickListener.onStatusMediaClick(p, statusPath);
            }
        });
        // The same rule as the download button's long press: a saved recent item ignores it, and
        // anything else toggles selection, even outside edit mode.
        holder.statusImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isRecent) {
                    if (StatusMgr.getInstance().didSavedStatusPath(statusPath)) {
                        return false;
                    }
                    checkClick(holder, statusPath);
                    statusClickListener.onStatusLongClick(p, statusPath);
                    return true;
                }

                checkClick(holder, statusPath);
                statusClickListener.onStatusLongClick(p, statusPath);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return statusPaths.size();
    }

    public void setStatusClickListener(StatusClickListener clickListener) {
        statusClickListener = clickListener;
    }

    /**
     * Three visual states. A path that is not in the saved set shows the download icon on white. A
     * saved path also in downloadingStatusPaths shows the downloading icon, and any other saved
     * path shows the downloaded icon. Only valid for recent holders.
     */
    public void updateDownloadState(FloatViewHolder holder, String path) {
        if (!StatusMgr.getInstance().savedStatusPathsSet.contains(path)) {
            holder.downloadImageView.setImageResource(R.drawable.card_download);
            holder.downloadButton.setBackgroundResource(R.color.white);
        } else {
            holder.downloadButton.setBackgroundResource(R.color.main_bg);

            if (StatusMgr.getInstance().downloadingStatusPaths.contains(path)) {
                holder.downloadImageView.setImageResource(R.drawable.card_downloading);
            } else {
                holder.downloadImageView.setImageResource(R.drawable.card_downloaded);
            }
        }
    }

    /**
     * Besides the checkbox image, this pushes the current selection size to MainActivity on every
     * call, so the shown count follows each toggle.
     */
    public void updateCheckState(FloatViewHolder holder, String path) {
        if (checkedStatusPaths.contains(path)) {
            holder.checkImageView.setImageResource(R.drawable.checkbox_checked);
        } else {
            holder.checkImageView.setImageResource(R.drawable.checkbox_normal);
        }

        ((MainActivity) mContext).updateSelectedCount(checkedStatusPaths.size());
    }

    /*
     ****************************************** Interface Method Part *******************************************
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Select-all: in the recent list, saved paths are skipped. With 5 paths of which 2 are
        // saved, 3 are added. Unchecking clears the whole set, including paths not currently
        // listed.
        if (isChecked) {
            if (isRecent) {
                for (String statusPath : statusPaths) {
                    if (!StatusMgr.getInstance().didSavedStatusPath(statusPath)) {
                        checkedStatusPaths.add(statusPath);
                    }
                }
            } else {
                for (String statusPath : statusPaths) {
                    checkedStatusPaths.add(statusPath);
                }
            }
        } else {
            checkedStatusPaths.clear();
        }
        // Rebinding redraws every checkbox; in edit mode each bind also calls updateCheckState,
        // which refreshes the count.
        notifyDataSetChanged();
    }

    /**
     * Read only during binding, so every change to it is followed by notifyDataSetChanged.
     */
    private boolean isEditMode;

    @Override
    public void onEnterEditMode() {
        isEditMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void onExitEditMode() {
        isEditMode = false;
        // Leaving edit mode drops the selection so it does not carry into the next session.
        checkedStatusPaths.clear();
        notifyDataSetChanged();
    }

    /*
     ****************************************** Data Handler Part *******************************************
     */

    public void swapStatus(ArrayList<String> newStatus) {
        // Replaces the list wholesale; the selection is kept, and its size is reported before the
        // rebind.
        statusPaths = newStatus;
        ((MainActivity)mContext).updateSelectedCount(checkedStatusPaths.size());
        notifyDataSetChanged();
    }

    public void downloadAllCheckedStatusPaths() {
        // The set is handed to StatusMgr before it is cleared; clearing first would pass an empty
        // selection.
        StatusMgr.getInstance().saveStatusPaths(checkedStatusPaths);
        checkedStatusPaths.clear();
        notifyDataSetChanged();
    }

    public void deleteAllCheckedStatusPaths() {
        // Same order as the save above: delete the checked paths, then empty the selection and
        // rebind.
        StatusMgr.getInstance().deleteStatusPaths(checkedStatusPaths);
        checkedStatusPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles the path's membership, then refreshes that holder's checkbox and the count shown in
     * the activity.
     */
    public void checkClick(FloatViewHolder holder, String path) {
        if (checkedStatusPaths.contains(path)) {
            checkedStatusPaths.remove(path);
        } else {
            checkedStatusPaths.add(path);
        }

        updateCheckState(holder, path);
    }
}
