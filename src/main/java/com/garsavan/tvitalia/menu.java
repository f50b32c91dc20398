/*
 * Activity that plays streams from a channel list and lets the user browse, search and keep
 * favorites. LoadList copies parallel name, URL and image arrays from chUkraina into ArrayLists,
 * and listAdapter renders those lists. Search and the favorites view rewrite the lists in place
 * and then refresh the ListView. Playback goes through an InterfaceVideoPlayer chosen by SDK
 * level, and the lifecycle callbacks pause or resume it. Theme, fullscreen and background-play
 * flags, plus favorites stored as a ';'-joined string of names, are saved in the activity's
 * private preferences.
 */
package com.garsavan.tvitalia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class menu extends AppCompatActivity {

    /**
     * Parallel arrays from the channel source: index i of names, urls and images all describe the
     * same channel.
     */
    String[] names;
    String[] urls;
    String[] images;

    InterfaceVideoPlayer videoPlayer;

    ListView listView;
    LinearLayout linearLayout;

    static ImageView btnFullscreen;
    static ImageView btnPlayPause;
    static RelativeLayout layoutLoading;
    static ImageView imageCircle;
    static RelativeLayout playerControl;

    /**
     * Static flags loaded by LoadOptions and changed only by the settings dialog's OK handler.
     */
    static boolean isNoch;
    static boolean isBackground;
    static boolean isFullscreen;

    /**
     * Favorite channel names, matched to channels by exact name equality rather than by index.
     */
    private String[] izbranoe;
    /**
     * True while the list shows favorites; it disables next/prev and turns SaveToPref into removal
     * instead of addition.
     */
    static boolean isListPref;

    /**
     * Keeps only the leading "major.minor" of the release, so "8.1.0" becomes "8.1". A release
     * with no dot, such as "10", does not match the regex and parses to 10.0. The release must
     * start with a number or parseDouble throws.
     */
    static String getUserAgentMobile() {
        String deviceName = Build.MODEL;
        String versionAndroid = Build.VERSION.RELEASE;

        versionAndroid = versionAndroid.replaceAll("(\\d+[.]\\d+)(.*)", "$1");

        double doVersionAndroid = Double.parseDouble(versionAndroid);

        return "Mozilla/5.0 (Linux; Android " + doVersionAndroid + "; " + deviceName + " Build/" + Build.VERSION.INCREMENTAL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.99 Mobile Safari/537.36";
    }

    private InterstitialAd mInterstitialAd;

    /**
     * Index into the full urls array, not into the filtered list, so next/prev step through every
     * channel even after a search.
     */
    int currentKanal = 0;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // InitID must run first because LoadList inside InitOptions uses listView, and ChangeTheme
        // needs the flags that InitOptions loads.
        InitID();

        InitOptions();

        InitADS();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            videoPlayer = new VideoPlayer(this, findViewById(R.id.playerView), findViewById(R.id.frameLayout));
        } else {
            videoPlayer = new VideoPlayerOld(this, findViewById(R.id.surfaceView), findViewById(R.id.frameLayout));
        }
        videoPlayer.setURL(urls[currentKanal]);

        ChangeTheme();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With background play enabled, the player is left running after the activity leaves the
        // foreground.
        if(!isBackground) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!isBackground) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a restart Android calls onRestart, onStart and onResume in turn, so resume runs up to
        // three times in a row.
        videoPlayer.resume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        videoPlayer.resume();
    }

    @SuppressLint("CutPasteId")
    void InitID(){

        listView = findViewById(R.id.listView);
        linearLayout = findViewById(R.id.linearLayout);
        layoutLoading = findViewById(R.id.layoutLoading);
        imageCircle = findViewById(R.id.imageCircle);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnFullscreen = findViewById(R.id.btnFullscreen);
        playerControl = findViewById(R.id.playerControl);

    }

    void InitOptions(){
        LoadList(new chUkraina());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        LoadOptions();
    }

    public void ClickNext(View v) {
        if(isListPref) {
            return;
        }

        AnimLoading();

        // Wraps past the last channel back to 0; with 3 URLs, index 2 becomes 0.
        if(currentKanal + 1 <= urls.length - 1) {
            currentKanal++;
        } else {
            currentKanal = 0;
        }
        videoPlayer.setURL(urls[currentKanal]);
        videoPlayer.play();
    }

    public void ClickPrev(View v) {
        if(isListPref) {
            return;
        }

        AnimLoading();

        // Steps back, or wraps to the last index from 0. With a single URL, the second test sends
        // control to the else branch, which sets the index to 0 again.
        if(currentKanal - 1 >= 0 && urls.length - 1 > 0) {
            currentKanal--;
        } else {
            currentKanal = urls.length - 1;
        }

        videoPlayer.setURL(urls[currentKanal]);
        videoPlayer.play();
    }

    public void ClickOnPlayer(View v){
        // Toggles the overlay controls on each tap on the player surface.
        if(playerControl.getVisibility() == View.VISIBLE){
            playerControl.setVisibility(View.GONE);
        } else {
            playerControl.setVisibility(View.VISIBLE);
        }
    }

    public void ClickPlayPause(View v){
        videoPlayer.playPause();
    }

    public void ClickFullScreen(View v){
        // The player keeps its own fullscreen state, so this only picks the opposite action.
        if(videoPlayer.getFullScreen()){
            videoPlayer.closeFullScreen();
        } else {
            videoPlayer.openFullScreen();
        }
    }

    public void ClickSearch(View v){

        View search_View = LayoutInflater.from(this).inflate(R.layout.search, null);

        EditText searchText = search_View.findViewById(R.id.searchText);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("  ");
        adb.setPositiveButton("Поиск", (dialog, which) -> {

            // Uses the untrimmed query length, so a name shorter than the typed text (spaces
            // included) is skipped even when the trimmed text would match. An empty query keeps
            // every channel.
            int searchLength = searchText.getText().length();

            ar_names.clear();
            ar_images.clear();
            ar_urls.clear();

            for(int i = 0; i < names.length; i++) {

                // Case-insensitive substring match, so the query "news" keeps "World News".
                if(searchLength <= names[i].length() && names[i].toLowerCase().contains(searchText.getText().toString().toLowerCase().trim())) {

                    ar_urls.add(urls[i]);
                    ar_names.add(names[i]);
                    ar_images.add(images[i]);

                }
            }

            // Search results always come from the full channel arrays, so the favorites mode is
            // left.
            isListPref = false;

            listViewAdapter.setArrays(ar_names, ar_urls, ar_images);
            listView.invalidateViews();

        });
        adb.setNegativeButton("Отмена", (dialog, which) -> {

        });
        adb.setView(search_View);
        adb.show();

    }

    public void ClickInsta(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.instagram.com/example_user/"));
        startActivity(browserIntent);
    }

    public void ClickVK(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://vk.com/example_user"));
        startActivity(browserIntent);
    }

    public void ClickItem(View v) {

        AnimLoading();

        // Takes the stream address from the row's itemUrl view rather than from an index, so
        // currentKanal does not change here.
        TextView itemUrl = v.findViewById(R.id.itemUrl);
        String currentLink = itemUrl.getText().toString();
        videoPlayer.setURL(currentLink);
        videoPlayer.play();
    }

    public void ClickOptions(View v) {
        View options_View = LayoutInflater.from(this).inflate(R.layout.options, null);

        CheckBox cbNoch = options_View.findViewById(R.id.optNoch);
        cbNoch.setChecked(isNoch);
        CheckBox cbBack = options_View.findViewById(R.id.optBackgorund);
        cbBack.setChecked(isBackground);
        CheckBox cbFull = options_View.findViewById(R.id.optFullscreen);
        cbFull.setChecked(isFullscreen);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings))
                .setView(options_View)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Flags take effect only on OK; the checkboxes were seeded from the current
                    // values above.
                    isBackground = cbBack.isChecked();
                    isFullscreen = cbFull.isChecked();
                    isNoch = cbNoch.isChecked();

                    ChangeTheme();
                    SaveOptions();
                })
                .show();

    }

    void ChangeTheme(){
        ConstraintLayout cL = findViewById(R.id.menuActivity);
        if(isNoch) {
            cL.setBackgroundColor(Color.BLACK);
        } else {
            cL.setBackgroundColor(Color.WHITE);
        }
        // Each branch clears the opposite flag, so FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN
        // are never both set.
        if(isFullscreen){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void ClickList(View v) {
        isListPref = false;
        // Rebuilds the arrays and adapter from a new channel source, which also undoes any search
        // filter.
        LoadList(new chUkraina());
    }

    public void ClickPref(View v) {

        ar_names.clear();
        ar_images.clear();
        ar_urls.clear();

        // The outer loop runs over favorites, so they appear in the order they were added, not in
        // channel order. A favorite whose name no longer exists is silently skipped. With
        // duplicate channel names, break keeps only the first match.
        for(String anIzbranoe : izbranoe) {

            for(int i = 0; i < names.length; i++) {

                if(names[i].equals(anIzbranoe)) {

                    ar_urls.add(urls[i]);
                    ar_names.add(names[i]);
                    ar_images.add(images[i]);

                    break;
                }

            }

        }

        isListPref = true;

        listViewAdapter.setArrays(ar_names, ar_urls, ar_images);
        listView.invalidateViews();

    }

    private void AnimLoading(){

        // Spins the loading circle about its own centre, one turn per 1100 ms, repeating without
        // end. Nothing in this class hides the overlay or stops the animation.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1100);

        imageCircle.startAnimation(anim);
        layoutLoading.setVisibility(View.VISIBLE);

    }

    void LoadOptions() {

        SharedPreferences sPref = getPreferences(MODE_PRIVATE);

        isNoch = sPref.getBoolean("isNoch", false);
        isFullscreen = sPref.getBoolean("isFullscreen", false);
        isBackground = sPref.getBoolean("isBackground", false);

        String izbranoeString = sPref.getString("izbranoe", "");

        // An empty stored string means no favorites; split would otherwise yield a single empty
        // name.
        if(!izbranoeString.equals("")) {
            // Names containing ';' would be split into several favorites, because ';' is the
            // stored separator.
            izbranoe = izbranoeString.split(";");
        } else {
            izbranoe = new String[0];
        }

    }

    void SaveOptions() {

        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();

        String izbranoeString = "";
        // Joins favorites with ';' and then drops the last separator: ["A","B"] gives "A;B;" and
        // then "A;B". No favorites stores "", which LoadOptions reads back as an empty array.
        if(izbranoe != null && izbranoe.length > 0) {

            StringBuilder sb = new StringBuilder();
            for(String str : izbranoe) {
                sb.append(str).append(";");
            }
            izbranoeString = sb.toString();
            // drop the trailing separator
            izbranoeString = izbranoeString.substring(0, izbranoeString.length() - 1);

        }

        editor.putString("izbranoe", izbranoeString);
        editor.putBoolean("isNoch", isNoch);
        editor.putBoolean("isFullscreen", isFullscreen);
        editor.putBoolean("isBackground", isBackground);

        // apply() writes asynchronously; the in-memory flags are already current.
        editor.apply();
    }

    void InitADS(){

    }

    public void SaveToPref(View v) {

        // Requires the tapped view's parent to contain the row's itemName view; the favorite is
        // keyed by that displayed name.
        String currentIzbranoe = ((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.itemName)).getText().toString();

        // In favorites mode a tap removes every copy of the name and rebuilds the shown list. In
        // the full or searched list it adds the name only if it is absent, so duplicates are never
        // added there.
        if(isListPref) {
            ar_names.clear();
            ar_images.clear();
            ar_urls.clear();

            ArrayList<String> newIzbranoeAr = new ArrayList<>();

            Collections.addAll(newIzbranoeAr, izbranoe);

            ArrayList<String> newIzbranoeAr2 = new ArrayList<>();

            for(String str : newIzbranoeAr) {
                if(!str.equals(currentIzbranoe)) {
                    newIzbranoeAr2.add(str);
                }
            }

            for(String str : newIzbranoeAr2) {

                for(int i = 0; i < names.length; i++){

                    if(names[i].equals(str)){

                        ar_urls.add(urls[i]);
                        ar_names.add(names[i]);
                        ar_images.add(images[i]);

                        break;
                    }
                }
            }

            // Replaces izbranoe with the filtered copy; SaveOptions below then persists the
            // shorter list.
            izbranoe = newIzbranoeAr2.toArray(new String[0]);

            isListPref = true;

            listViewAdapter.setArrays(ar_names, ar_urls, ar_images);
            listView.invalidateViews();
        } else {
            if (!Arrays.asList(izbranoe).contains(currentIzbranoe)) {

                ArrayList<String> newIzbranoeAr = new ArrayList<>();

                Collections.addAll(newIzbranoeAr, izbranoe);

                newIzbranoeAr.add(currentIzbranoe);

                izbranoe = newIzbranoeAr.toArray(new String[0]);

            }
        }

        SaveOptions();

    }

    listAdapter listViewAdapter;

    void LoadList(chUkraina ch) {

        names = ch.names();
        urls = ch.urls();
        images = ch.images();

        // Copies the arrays into ArrayLists, so search and favorites can clear and refill them
        // without touching names, urls or images.
        ar_names = new ArrayList<>(Arrays.asList(names));
        ar_urls = new ArrayList<>(Arrays.asList(urls));
        ar_images = new ArrayList<>(Arrays.asList(images));

        // A new adapter is built on each call, so ClickList also drops any view state kept by the
        // old adapter.
        listViewAdapter = new listAdapter(this);

        listViewAdapter.setArrays(ar_names, ar_urls, ar_images);

        listView.setAdapter(listViewAdapter);
        listView.setTextFilterEnabled(true);
        listView.invalidateViews();


    }

    /**
     * Backing lists currently shown by listViewAdapter; they are rebuilt by LoadList, search,
     * ClickPref and SaveToPref.
     */
    private ArrayList<String> ar_names;
    private ArrayList<String> ar_urls;
    private ArrayList<String> ar_images;

}
