package com.fenmevel.latihanyasin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player that the seven screens share: it lists the screen's playlist, plays a tapped track
 * through AudioService and shows a track's info. A screen names its PlaylistManager, its playlist
 * resources and, where it has them, its own track-info helpers.
 */
public abstract class AudioplayerActivity extends Activity {
    // The views of dialog 2, in the order of setTrackInfoText's values.
    private static final int[] INFO_VIEWS = {R.id.info_title, R.id.info_artist, R.id.info_album,
            R.id.info_tag, R.id.info_comment, R.id.info_detail};

    // What the shared track-info helpers fill in for dialog 2.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackDialogRequested;
    String trackInfoErrorMessage;

    Playlist playlist;
    AudioService audioService;
    AudioCacheApi cache;
    TrackDataLoader trackInfoRequest;

    private final int titleRes;
    private final int[] arrayRes;
    private final TrackAdapter adapter = new TrackAdapter();
    private TrackInfoListener trackInfoListener;
    private String[] trackInfoText = new String[INFO_VIEWS.length];

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action with the manager's prefix removed: prefix P with action
            // "Pbroadcast.ERROR" gives "broadcast.ERROR". LOADED and EXPANDED both fall through to
            // showing the playlist.
            String event = intent.getAction().substring(getActionPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(event)) {
                String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
                Toast.makeText(context, getString(R.string.playlist_error, status), Toast.LENGTH_LONG).show();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    // The offline cache's broadcasts keep the rows' status current; its error message is shown.
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ERROR carries a message to show. Every cache broadcast redraws the rows.
            String message = intent.getStringExtra(AudioCacheService.Extra.ERROR_MESSAGE);
            if (AudioCacheService.Broadcast.ERROR.equals(intent.getAction()) && message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because AudioService binds as a ServiceBinder around itself.
            audioService = (AudioService) ((ServiceBinder<?>) service).getService();
            // This can still be null if the cache is not bound yet. The cache connection then
            // hands it over.
            audioService.cache = cache;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is shared by the screens, so each bind names this screen's file
            // again.
            cache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            // Each screen keeps its tracks' cache state in a file of its own.
            cache.setCurrentFile(getPlaylistFile() + ".cache");
            // Either connection can come first, so each one hands the cache to the player.
            if (audioService != null) {
                audioService.cache = cache;
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * @param arrayRes the string arrays of the playlist's files, titles, descriptions and track types
     */
    AudioplayerActivity(int titleRes, int... arrayRes) {
        // The order is files, titles, descriptions, track types. expandPlaylist reads indices 0 to
        // 3, so fewer than four arrays throws.
        this.titleRes = titleRes;
        this.arrayRes = arrayRes;
    }

    // The screen's own PlaylistManager, by the names that manager gives them.
    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // The playlist's id, and the name of the file it is saved in.
    final String getPlaylistFile() {
        // For example "Audioplayer_1594544505_e143336260", with ".cache" added for its cache file.
        // Renaming a screen class changes both file names, and the files saved under the old name
        // are no longer read.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // Each action is prefix + "broadcast." + event, which is the form the receiver strips.
        for (String event : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + event);
        }
        // The managers send their broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String event : new String[] {AudioCacheService.Broadcast.STATUS, AudioCacheService.Broadcast.DOWNLOADED,
                AudioCacheService.Broadcast.ALREADY_IN_CACHE, AudioCacheService.Broadcast.DELETED,
                AudioCacheService.Broadcast.ERROR, AudioCacheService.Broadcast.LOADED}) {
            cacheFilter.addAction(event);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);
        Intent audio = new Intent(this, AudioService.class);
        // Started as well as bound, so that playback outlives this screen's binding.
        startService(audio);
        bindService(audio, connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFile()));
    }

    // The offline cache is bound while the screen is shown; it stays started for the other screens.
    @Override
    protected void onStart() {
        super.onStart();
        Intent start = new Intent(AudioCacheService.Action.START, null, this, AudioCacheService.class);
        startService(start);
        bindService(start, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Sent before unbinding, while this screen's file is still the current one.
        startService(new Intent(AudioCacheService.Action.SAVE_CACHE, null, this, AudioCacheService.class)
                .putExtra(AudioCacheService.Extra.ONLY_IF_CHANGED, true));
        unbindService(cacheConnection);
        // Cleared here because unbinding does not call onServiceDisconnected.
        cache = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        // The player stays started and keeps playing after the screen is gone.
        unbindService(connection);
        super.onDestroy();
    }

    // No saved playlist: the manager expands the screen's arrays into the template and saves it.
    private void expandPlaylist() {
        // The new playlist's id is the file name, and that id is what AudioService matches
        // against.
        setCurrentPlaylist(new Playlist(getPlaylistFile(), getString(titleRes)));
        // The load intent already names the manager and the file.
        Intent expand = createLoadIntent(getPlaylistFile()).setAction(getActionPrefix() + "action.EXPAND");
        expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, arrayRes[0]);
        expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, arrayRes[1]);
        expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, arrayRes[2]);
        expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, arrayRes[3]);
        // Saved after expanding, so the next load finds the file instead of coming back
        // NOT_LOADED.
        expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    void showPlaylist(Playlist shown) {
        playlist = shown;
        adapter.notifyDataSetChanged();
    }

    // A tap on a track plays it, or pauses or resumes the track that plays.
    void onTrackClick(int position) {
        // A tap is dropped while the player is not yet bound.
        if (audioService != null) {
            audioService.play(playlist, position);
        }
    }

    private boolean showTrackMenu(View row, final AudioItem item) {
        PopupMenu menu = new PopupMenu(this, row);
        menu.inflate(R.menu.track_actions);
        // A stream has no file to keep in the cache.
        menu.getMenu().setGroupVisible(R.id.cache_actions, !AudioItem.TYPE_STREAM.equals(item.trackType));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem action) {
                return onTrackAction(action.getItemId(), item);
            }
        });
        menu.show();
        return true;
    }

    boolean onTrackAction(int actionId, AudioItem item) {
        if (actionId == R.id.track_info) {
            requestTrackInfo(item);
            return true;
        }
        // Track info needs no cache. The cache actions are not handled while it is unbound.
        if (cache == null) {
            return false;
        }
        if (actionId == R.id.download) {
            // A false return means the download did not start, and the user is told.
            if (!cache.downloadItem(item.url)) {
                Toast.makeText(this, R.string.unable_to_download, Toast.LENGTH_LONG).show();
            }
        } else if (actionId == R.id.cancel_download) {
            cache.cancelDownload(item.url);
        } else if (actionId == R.id.delete_download) {
            cache.deleteItem(item.url);
        }
        return true;
    }

    // A screen with track-info helpers of its own hands its own to the other form.
    void requestTrackInfo(AudioItem item) {
        requestTrackInfo(item, new AudioplayerActivity_AudioLoadCallback(this, item),
                new AudioplayerActivity_TrackInfoCallback(this, item),
                new AudioplayerActivity_ShowTrackDialogRunnable(this, item),
                new AudioplayerActivity_TrackInfoErrorRunnable(this));
    }

    /**
     * Shows dialog 3 while the track's tags are read off the main thread; the helpers take the
     * outcome. A stream has no tags to read: its dialog 2 comes at once without a lookup.
     */
    final void requestTrackInfo(AudioItem item, TrackDataLoader.LoadCallback callback,
            TrackInfoListener listener, Runnable withoutLookup, Runnable onError) {
        // Any earlier lookup is stopped first, so only one runs at a time.
        stopTrackInfoRequest();
        showDialog(3);
        if (AudioItem.TYPE_STREAM.equals(item.trackType)) {
            withoutLookup.run();
            return;
        }
        // Set only when a lookup starts, and read by onTrackDataLoaded.
        trackInfoListener = listener;
        // A downloaded track's tags are read from its cached file.
        trackInfoRequest = new TrackDataLoader(AudioService.source(cache, item), callback, onError);
        trackInfoRequest.start();
    }

    void onTrackDataLoaded(AudioItem item, TrackData trackData) {
        trackInfoListener.onTrackInfo(trackData.info);
    }

    void stopTrackInfoRequest() {
        if (trackInfoRequest != null) {
            trackInfoRequest.cancel();
            trackInfoRequest = null;
        }
    }

    void updateTrackDetails() {
        // The order matches INFO_VIEWS, with the genre in the tag view and the description in the
        // detail view.
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    void prepareTrackDialog() {
        prepareTrackInfo(trackDialogRequested);
    }

    /**
     * What dialog 2 shows: the title, artist, album, year or genre, comment and the item's own field.
     */
    final void setTrackInfoText(String... text) {
        // Taken as is. onPrepareDialog reads six entries, so callers must pass six.
        trackInfoText = text;
    }

    // Once info is present, dialog 2 is built anew for it rather than kept from an earlier track.
    final void prepareTrackInfo(boolean infoPresent) {
        if (infoPresent) {
            // Discards the kept dialog, so it is created again the next time it is shown.
            removeDialog(2);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 shows progress. Any other id, 2 included, gets the info dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog ends the lookup.
                    stopTrackInfoRequest();
                }
            });
            return progress;
        }
        Dialog info = new Dialog(this);
        info.setTitle(R.string.track_info);
        info.setContentView(R.layout.track_info);
        return info;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Filled on every showing, so it always shows the latest text.
        if (id == 2) {
            for (int i = 0; i < INFO_VIEWS.length; i++) {
                ((TextView) dialog.findViewById(INFO_VIEWS[i])).setText(trackInfoText[i]);
            }
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            status = row.findViewById(R.id.track_status);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, int position) {
            // playlist is non-null here, since the count is 0 without one.
            final AudioItem item = playlist.items.get(position);
            holder.title.setText(item.title);
            // The status shows while the cache tracks the track; READY shows none, unless the
            // track is in the cache: it shows as downloaded.
            CacheItem.Status status = cache != null && cache.isTracked(item.url) ? cache.getItem(item.url).status : null;
            if (status == CacheItem.Status.READY && cache.isCached(item.url)) {
                status = CacheItem.Status.DOWNLOADED;
            }
            // Indexed by ordinal, so cache_statuses needs one string per status, in enum order.
            holder.status.setText(status == null ? "" : getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View row) {
                    // The position is read at tap time, because the bound one can be stale after
                    // rows move.
                    onTrackClick(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View row) {
                    // The item is the one captured when the row was bound.
                    return showTrackMenu(row, item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return playlist == null ? 0 : playlist.items.size();
        }
    }
}
