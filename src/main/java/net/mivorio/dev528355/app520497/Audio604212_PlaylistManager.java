/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and rejects it
 * when it is older than a max age, EXPAND builds a larger playlist from the loaded one plus
 * string-array resources, and SAVE writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper. Results go out as local broadcasts, and the last loaded or
 * expanded playlist is kept in a static field shared by every caller. CANCEL is caught in
 * onStartCommand on the main thread before it is queued, and it flags the running loader and
 * expander through volatile fields.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604212_PlaylistManager extends IntentService {

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD; stripping
     * the trailing dot gives the SharedPreferences file name that readStatus and saveStatus share.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.";
    }

    static Intent buildLoadIntent(Context context,String fileName){
        Intent startIntent = new Intent(getActionPrefix() + "action.LOAD"
                , null,context,Audio604212_PlaylistManager.class);
        startIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // A max age of 0 turns the staleness check off, because loadPlaylistFile compares ages
        // only when maxAgeMillis is above zero.
        startIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
        return startIntent;
    }
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and the static accessors read and write it directly.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread; setStatus also
     * persists every change.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread while onHandleIntent may be running on the
     * worker; nothing in this class sets it back to false.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader ends cancelled or in
     * error. When cancelled the status stays LOADING; in error it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylistFile(String fileName,long maxAgeMillis){
        boolean refresh = false;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try{
            long now = System.currentTimeMillis();
            loader.load(this,fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // exceeds the limit and the file is STALE; a timestamp later than now gives a
                // negative age and is STALE too. Because now is taken before load, age is measured
                // from the start of loading.
                refresh = (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis));
                if (refresh){
                    setStatus(PlaylistStatus.STALE);
                }else{
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation or sends any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e){
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0,getActionPrefix().length() - 1)
                , Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus;
            // saveStatus always stores value.name(), so values it wrote read back as the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void sendPlaylistSaved(String fileName){
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void sendError(String fileName,String playlistId){
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is at this moment, so callers run setStatus first to report
        // the right reason.
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (fileName != null){
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null){
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(String key,PlaylistStatus value){
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length() - 1)
                , Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }
    static void setLoadedPlaylist(Playlist value){
        loadedPlaylist = value;
    }

    private void savePlaylist(Playlist playlist,String fileName){
        boolean ok = false;
        // A null playlist or a null or empty file name skips the save and falls to the
        // ERROR_SAVING path below, as does an IOException from save.
        if (playlist != null && fileName != null && !"".equals(fileName)){
            // With status SAVING, onDestroy leaves this loader alone instead of marking it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try{
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(fileName);
                    ok = true;
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        if(!ok){
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName,null);
        }
    }

    private void setStatus(PlaylistStatus value){
        this.status = value;
        saveStatus("STATUS",this.status);
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * These read the persisted status rather than the field, so they need no service instance and
     * report the last status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    public Audio604212_PlaylistManager() {
        super("Audio604212_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy(){
        // A pending or running load is marked cancelled directly through its state field; during a
        // save the loader is not touched, so the write is not cut off.
        if(this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                //Loadのとき
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Defaults to 24 hours when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24l*60*60*1000);
                Playlist playlist = null;

                // A missing or empty name ends the LOAD at once with ERROR_LOADING and an error
                // broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    playlist = loadPlaylistFile(fileName, maxAgeMillis);
                    // Any of three signals overrides the load result: the flag from
                    // onStartCommand, a cancelled loader, or a cancelled expander, which can
                    // remain from an earlier EXPAND in this same instance.
                    if(!this.cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
                        //Load/Expandのキャンセルが要求されてない場合
                        if (playlist != null){
                            //成功の場合
                            if (playlist != null){
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only when a load succeeds and no
                                // cancellation was seen.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME",fileName);
                                loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }else {
                            //失敗の場合
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS",status.name());
                            notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }else{
                        //Load/Expandのキャンセルが要求されてる場合
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Runs after CANCELLED_LOADING is set, so the error broadcast carries that
                        // status.
                        sendError(fileName,null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)){
                //Expandのとき
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist left by an earlier LOAD or EXPAND, or stored
                // through setLoadedPlaylist.
                Playlist original = loadedPlaylist;

                if (original == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null,null);
                }else{
                    String playlistId = original.id;
                    // Each ID defaults to 0; getStringArray throws Resources.NotFoundException for
                    // an ID with no string array, and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    boolean save = false;
                    // A null name passes this test too, since "".equals(null) is false; a save
                    // requested with it then ends in savePlaylist with ERROR_SAVING.
                    if (!"".equals(fileName)){
                        save = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded = null;
                    // Checked once before expanding; a cancel that arrives during expand is seen
                    // through expander.isCancelled below.
                    if (cancelRequested){
                        //キャンセルリクエストの場合
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,original.id);
                        return;
                    }else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(original.id,original.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = original.title;
                                    expander.description = original.description;
                                    expander.author = original.author;
                                    expander.copyright  = original.copyright;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over the result, so a cancelled expand sends
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null && expander.isCancelled())){
                        //EXPAND中にキャンセル時
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,playlistId);
                    }else {
                        if (expanded != null) {
                            //拡張できたとき
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getLoadedPlaylist get the expanded one.
                                loadedPlaylist = expanded;
                                loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            if (save){
                                // Runs after the EXPANDED broadcast and moves the status on to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            //拡張できなかったとき
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null,playlistId);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)){
                //Saveのとき
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static playlist; a missing playlist or file name ends in
                // ERROR_SAVING inside savePlaylist.
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(loadedPlaylist,fileName);
            } else if((getActionPrefix() + "action.CANCEL").equals(action)){
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so CANCEL acts here instead of waiting its turn in the queue.
            if ((getActionPrefix() + "action.CANCEL").equals(action)){
                this.cancelRequested = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation checks on
                // the loader and expander.
                this.stopSelf();
            }

        }
        // The CANCEL intent is still passed on and queued; onHandleIntent reaches it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getLoadedPlaylist(); }
    static void setPlaylist(Playlist value) { setLoadedPlaylist(value); }
    static Intent createLoadIntent(Context context,String fileName) { return buildLoadIntent(context, fileName); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * isBusy maps to saving or expanding and isRunning to loading or expanding; both read the
     * persisted status.
     */
    static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
    static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
}
