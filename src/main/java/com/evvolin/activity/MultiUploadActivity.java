/*
 * Shows every image from the loaded albums in one grid and lets the user tick up to
 * AppConfig.maxCount of them, returning their file paths to the caller. The selection is held in
 * two static collections kept in step: SelectedItems.items, an ImageItem list the grid adapter
 * also receives, and selectedPaths, a list of path strings. Each toggle updates both lists and
 * refreshes the done label. The done button returns result code 200 with the paths under the
 * "path" extra; cancel returns 201.
 */
package com.evvolin.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evvolin.R;
import com.evvolin.view.multifile.Album;
import com.evvolin.view.multifile.AlbumManager;
import com.evvolin.view.multifile.AppConfig;
import com.evvolin.view.multifile.ImageGridAdapter;
import com.evvolin.view.multifile.ImageItem;
import com.evvolin.view.multifile.SelectedItems;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MultiUploadActivity extends Activity {

    private Button okButton, cancelButton, spareButton;
    private GridView imageGrid;
    private TextView emptyView;
    private AlbumManager albumManager;
    private ArrayList<ImageItem> imageItems;
    /**
     * Public static placeholder bitmap, decoded again each time onCreate runs.
     */
    public static Bitmap defaultBitmap;
    private Boolean isFirst = true;
    /**
     * Static, so the path list outlives this activity instance until the next onCreate replaces
     * it.
     */
    private static ArrayList<String> selectedPaths;
    private ImageGridAdapter imageAdapter;
    /**
     * Public static album list, reloaded by initViews on each creation.
     */
    public static List<Album> albums;
    private Intent intent;
    private Context context;

    /**
     * Logs each path, then returns the live list rather than a copy.
     */
    public ArrayList<String> getSelectedPaths() {
        for (int i = 0; i < selectedPaths.size(); i++) {
            Log.e("===========", selectedPaths.get(i));
        }
        return selectedPaths;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_upload_activity);
        AppConfig.activities.add(this);
        context = this;

        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.plugin_camera_no_pictures);

        // isFirst true, or no extras at all, starts both collections empty. isFirst false reuses
        // the path list passed in as "path" and keeps the current static SelectedItems.items.
        if (getIntent().getExtras() != null) {

            isFirst = getIntent().getExtras().getBoolean("isFirst");

            if (isFirst) {

                selectedPaths = new ArrayList<String>();
                SelectedItems.items = new ArrayList<ImageItem>();

            } else {
                selectedPaths = getIntent().getExtras().getStringArrayList("path");
            }

        } else {
            SelectedItems.items = new ArrayList<ImageItem>();
            selectedPaths = new ArrayList<String>();
        }

        initViews();
        bindAdapterListeners();
        // Sets the label, pressed state and clickability to match the restored or empty selection.
        updateOkButton();
    }

    private void initViews() {
        albumManager = AlbumManager.getInstance();
        albumManager.init(getApplicationContext());
        // Images from all albums are flattened into imageItems in album order; grid positions
        // index into this list.
        albums = albumManager.loadAlbums(false);

        imageItems = new ArrayList<ImageItem>();
        for (int i = 0; i < albums.size(); i++) {
            imageItems.addAll(albums.get(i).images);
        }

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new CancelClickListener());

        intent = getIntent();
        Bundle bundle = intent.getExtras();
        imageGrid = (GridView) findViewById(R.id.myGrid);
        // The adapter gets the same SelectedItems.items list object, so additions and removals
        // made here are the ones it sees.
        imageAdapter = new ImageGridAdapter(this, imageItems, SelectedItems.items);
        imageGrid.setAdapter(imageAdapter);
        emptyView = (TextView) findViewById(R.id.myText);
        // The GridView shows this text in place of the grid when there are no images.
        imageGrid.setEmptyView(emptyView);

        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setText("完成" + "(" + SelectedItems.items.size() + "/" + AppConfig.maxCount + ")");
    }

    private void bindAdapterListeners() {
        imageAdapter.setOnItemToggleListener(new ImageGridAdapter.OnItemToggleListener() {
            @Override
            public void onItemToggle(ToggleButton toggle, int position, boolean isChecked, Button selectedMark) {
                // At or over the limit, a tap never adds anything: the toggle is unchecked and the
                // mark hidden. If the tapped image was already selected it is removed instead;
                // only a tap on an unselected image shows the limit toast.
                if (SelectedItems.items.size() >= AppConfig.maxCount) {
                    toggle.setChecked(false);
                    selectedMark.setVisibility(View.GONE);
                    if (!deselectItem(imageItems.get(position))) {
                        Toast.makeText(MultiUploadActivity.this, "最多选取15张图片！", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    // Below the limit, the checked state decides whether the image is added to
                    // both collections or removed from both.
                    if (isChecked) {
                        selectedMark.setVisibility(View.VISIBLE);
                        SelectedItems.items.add(imageItems.get(position));
                        selectedPaths.add(imageItems.get(position).getImagePath());

                        Log.e("AlbumActivity", imageItems.get(position).getImagePath());
                        okButton.setText("完成" + "(" + SelectedItems.items.size() + "/" + AppConfig.maxCount + ")");
                    } else {
                        SelectedItems.items.remove(imageItems.get(position));
                        selectedPaths.remove(imageItems.get(position).getImagePath());
                        selectedMark.setVisibility(View.GONE);
                        okButton.setText("完成" + "(" + SelectedItems.items.size() + "/" + AppConfig.maxCount + ")");
                    }
                    // Re-evaluated after every change, so the button becomes clickable at the
                    // first selection and inert again at zero.
                    updateOkButton();
                }
            }
        });
        okButton.setOnClickListener(new SendClickListener());
    }

    /**
     * Returns true only when the item was selected and has now been removed from both collections.
     */
    private boolean deselectItem(ImageItem item) {
        if (SelectedItems.items.contains(item)) {
            SelectedItems.items.remove(item);
            // 同时移除已选路径，保持与已选图片一致
            selectedPaths.remove(item.getImagePath());
            okButton.setText("完成" + "(" + SelectedItems.items.size() + "/" + AppConfig.maxCount + ")");
            return true;
        } else {

            return false;
        }

    }

    /**
     * With at least one image, e.g. 2 selected, the label reads 完成(2/max) in white and the button
     * is clickable; at zero it turns grey and stops responding.
     */
    public void updateOkButton() {
        if (SelectedItems.items.size() > 0) {
            okButton.setText("完成" + "(" + SelectedItems.items.size() + "/" + AppConfig.maxCount + ")");
            okButton.setPressed(true);
            okButton.setClickable(true);
            okButton.setTextColor(Color.WHITE);
        } else {
            okButton.setText("完成" + "(" + SelectedItems.items.size() + "/" + AppConfig.maxCount + ")");
            okButton.setPressed(false);
            okButton.setClickable(false);
            okButton.setTextColor(Color.parseColor("#E1E0DE"));
        }
    }


    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // Result code 201 with no paths attached.
            setResult(201, intent);
            finish();
        }
    }

    private class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            // The path list itself goes into the result; 200 marks a completed selection.
            intent.putExtra("path", selectedPaths);

            Log.e("listPath", "" + selectedPaths.size());
            setResult(200, intent);
            finish();

        }
    }
    /**
     * Redraws the grid from current data whenever it receives a broadcast.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            imageAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session timing; each resume is paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
