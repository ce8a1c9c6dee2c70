package com.elnotra.vpp;

import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Adapter for view pager that holds camera video fragments. With more than one camera
// the adapter contains two extra "sentinel" pages (copies of the last and first cameras,
// placed at the start and the end) needed for wraparound scrolling.
// pageCount includes these sentinel pages and is the count reported to the pager.
public class VideoPagerAdapter extends FragmentStatePagerAdapter {
    private android.support.v4.app.FragmentActivity activity;

    private ArrayList<CameraVideoFragment> pages = new ArrayList<>();
    private JSONArray cameras;
    private JsEventSender eventListener;

    private String loginName;
    private String appKey;
    private int currentPage;

    // number of pages including the sentinel pages
    private int pageCount;
    private VideoViewPager pager;

    private Handler handler;

    // time formatting for the timestamp displayed over the videos
    private static final String timeFormatString = "h:mm:ss aa";
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatString);

    // updates the timestamp of every page once per second
    private class TimeTicker implements Runnable {
        @Override
        public void run() {
            String currentTime = timeFormat.format(new Date()).toLowerCase();
            for (CameraVideoFragment page : pages) {
                page.setTimestamp(currentTime);
            }
            handler.postDelayed(new TimeTicker(), 1000);
        }
    }

    public VideoPagerAdapter(
            android.support.v4.app.FragmentActivity activity,
            JSONArray newCameras,
            String loginName,
            String appKey,
            VideoViewPager pager,
            JsEventSender eventListener) throws JSONException {
        super(activity.getSupportFragmentManager());
        this.eventListener = eventListener;
        this.activity = activity;
        this.pager = pager;
        this.loginName = loginName;
        this.appKey = appKey;

        handler = new Handler();
        handler.post(new TimeTicker());

        cameras = newCameras;
        int count = cameras.length();

        CameraVideoFragment.initPlayer(activity, pager);

        pageCount = count > 1 ? count + 2 : count;
        currentPage = count > 1 ? 1 : 0;

        // iterate over cameras and instantiate video pages for each of them
        for (int i = 0; i < count; ++i) {
            pages.add(CameraVideoFragment.create(activity, cameras.getJSONObject(i), pager, loginName, appKey, eventListener));
        }

        // add sentinel pages (copy of first and last camera) for seamless wraparound scrolling.
        if (count > 1) {
            JSONObject firstCamera = cameras.getJSONObject(0);
            JSONObject lastCamera = cameras.getJSONObject(cameras.length() - 1);

            pages.add(CameraVideoFragment.create(activity, firstCamera, pager, loginName, appKey, eventListener));
            pages.add(0, CameraVideoFragment.create(activity, lastCamera, pager, loginName, appKey, eventListener));

            // link the first and last real pages to their sentinel copies
            pages.get(1).setSnapshotTarget(pages.get(pages.size() - 1));
            pages.get(pages.size() - 2).setSnapshotTarget(pages.get(0));
        }
    }

    public void updateCameras(JSONArray updatedCameras) throws JSONException {
        int count = cameras.length();
        int offset = pages.size() == 1 ? 0 : 1;

        // we parse contents of the updated cameras and compare their cameraID
        // with our cam list to know which pages to update
        for (int i = 0; i < updatedCameras.length(); ++i) {
            JSONObject camera = updatedCameras.getJSONObject(i);
            for (int j = 0; j < count; ++j) {
                if (cameras.getJSONObject(j).getString("cameraID").equals(camera.getString("cameraID"))) {
                    int pageNumber = j + offset;
                    pages.get(pageNumber).updateConfig(camera, this.currentPage == pageNumber);
                    if (offset == 1 && (j == 0 || j == count - 1)) {
                        int wrapAroundPage = j == 0 ? count + 1 : 0;
                        pages.get(wrapAroundPage).updateConfig(camera, this.currentPage == wrapAroundPage);
                    }
                    break;
                }
            }
        }
    }

    // switches playback to the given page number
    public void selectPage(int newPage) {
        if (currentPage != newPage) {
            if (currentPage < pages.size()) {
                // stop the currently playing page if it still exists
                pages.get(currentPage).stopPlaying();
            }

            // emit event with currently selected cameraID
            eventListener.sendCustomEvent("vpStreamChanged", pages.get(newPage).getCameraId());

            currentPage = newPage;
            startPage(newPage);
        }
    }

    public void startPage(int newPage) {
        pages.get(newPage).startLoading();
    }

    public void pauseAll() {
        for (CameraVideoFragment page : pages) {
            page.expand();
        }
    }

    public void resumeAll() {
        for (CameraVideoFragment page : pages) {
            page.collapse();
        }
    }

    public void releaseAll() {
        if (currentPage >= 0 && currentPage < pages.size()) {
            pages.get(currentPage).stopPlaying();
        }
        pages.clear();
        handler.removeCallbacksAndMessages(null);
    }

    // The following contain implementation of the adapter contract

    // page count, including the sentinel pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // page at the given position
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        return pages.get(position);
    }

    // item position: always POSITION_NONE (-2)
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    // whether the view belongs to the given page
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((CameraVideoFragment)object).getView();
    }

    static public void setTimeZoneOffset(int offsetMinutes) {
        String prefix = "GMT" + (offsetMinutes < 0 ? "-" : "+");
        int num = Math.abs(offsetMinutes);
        int hours = num / 60;
        int minutes = num % 60;
        String tz = prefix + String.format("%02d", hours);
        tz += String.format("%02d", minutes);
        timeFormat.setTimeZone(TimeZone.getTimeZone(tz));
    }
}
