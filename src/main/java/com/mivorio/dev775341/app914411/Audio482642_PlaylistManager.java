/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts and a status name kept in private shared
 * preferences, which other components poll through readStatus and the is-helpers. Loading reads a
 * saved file, may reject it by age, and makes the result the shared static current playlist.
 * Expanding builds a new playlist from four string-array resources plus the current playlist's
 * metadata, replaces the current one and may save it. A cancel request is seen in onStartCommand
 * on the main thread, before it is queued, and marks the running loader or expander cancelled; the
 * worker checks for this after each step.
 */
package com.mivorio.dev775341.app914411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482642_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every instance and by the static accessors; it is replaced only
   * after a successful load or expansion.
   */
  private static Playlist					currentPlaylist	= null;

  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, read it and mark it
   * cancelled while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader	loader			= null;
  private volatile Playlist.PlaylistExpander		expander		= null;

  /**
   * Set only to true, by a cancel request, and read by the worker between steps.
   */
  private volatile boolean					cancelled		= false;
  /**
   * In-memory copy of the last status; setStatus keeps it in step with the stored preference, and
   * the error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus				status				= PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager				localBroadcaster		= null;

  public Audio482642_PlaylistManager()
  {
    super("Audio482642_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns the age check in loadPlaylist off, so a saved file is accepted
   * whatever its timestamp; an intent without this extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(  ACTION_LOAD, null, context, Audio482642_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return( intent );
  }


  /**
   * Returns null when the file is missing, unreadable, cancelled or stale, and the status it sets
   * tells these cases apart; only a fresh, complete read yields a playlist.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
  {
    Playlist			returnValue					= null;
    // Kept in the field rather than a local so a cancel arriving on the main thread can reach the
    // reader while it runs.
    loader		= new Playlist.PlaylistLoader();
    if ( loader != null )
    {
      try
      {
        // Taken before the read, so the time spent reading does not count toward the age.
        long now		= System.currentTimeMillis();

        loader.readFile( this, filename );
        // A cancelled or failed read returns null. A cancelled one leaves the status as it was, for
        // the caller to tell apart through loader.isCancelled(); a failed one is ERROR_LOADING.
        if  ( ( !loader.isCancelled() ) && ( !loader.isFailed() ) )
        {
          // With now at 1,000,000 and a file stamp of 400,000, age is 600,000; a maximum age of
          // 500,000 makes it STALE, while a maximum of 0 accepts it.
          long age	= now - loader.timestampMillis;
          // a positive maximum age rejects saved playlists that are older or dated in the future
          if ((maxAgeMilliSecs > 0 ) && ( ( age < 0 ) || ( age > maxAgeMilliSecs ) ) )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            returnValue = loader.buildPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService hears of the playlist before currentPlaylist is replaced and before the
            // loaded broadcast goes out.
            AudioService.onPlaylistLoaded( returnValue );
          }
        }
        else if ( loader.isFailed() )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      }
      catch ( FileNotFoundException fnfe )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException ioe )
      {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return( returnValue );
  }

  /**
   * Reads the stored status, so it works from any component without binding to the service. It
   * gives UNKNOWN when nothing was ever stored, and valueOf throws IllegalArgumentException if the
   * stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context )
  {
    PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE );
    if ( preferences != null )
    {
      if ( preferences.contains( STATUS ) )
      {
        returnValue = PlaylistStatus.valueOf( preferences.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
      }
    }
    return( returnValue );
  }

  static final String								ACTION_PREFIX							= "com.mivorio.dev775341.app914411.Audio482642.PlaylistManager.";
  static final String								PREFERENCES_NAME						= "com.mivorio.dev775341.app914411.Audio482642.PlaylistManager";
  static final String								EXTRA_PREFIX							= "com.mivorio.dev775341.app914411.PlaylistManager.";

  /**
   * Returns the same text as ACTION_PREFIX, written out as a literal.
   */
  public static String getActionPrefix()
  {
    return( "com.mivorio.dev775341.app914411.Audio482642.PlaylistManager." );
  }

  /**
   * Lets other code install the playlist that a later ACTION_SAVE or ACTION_EXPAND will work on.
   */
  static void setCurrentPlaylist( Playlist playlist )
  {
    Audio482642_PlaylistManager.currentPlaylist		= playlist;
  }

  static final String								STATUS									= "STATUS";
  static final String								ACTION_LOAD								= ACTION_PREFIX + "action.LOAD";
  static final String								ACTION_EXPAND							= ACTION_PREFIX + "action.EXPAND";
  static final String								ACTION_SAVE								= ACTION_PREFIX + "action.SAVE";
  static final String								ACTION_CANCEL							= ACTION_PREFIX + "action.CANCEL";

  static final String								BROADCAST_ERROR							= ACTION_PREFIX + "broadcast.ERROR";
  static final String								BROADCAST_PLAYLIST_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String								BROADCAST_PLAYLIST_EXPANDED				= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String								BROADCAST_PLAYLIST_SAVED				= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String								BROADCAST_PLAYLIST_NOT_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  static final String								EXTRA_FILENAME							= EXTRA_PREFIX + "extra.FILENAME";
  static final String								EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "extra.PLAYLIST_ID";
  static final String								EXTRA_STATUS							= EXTRA_PREFIX + "extra.STATUS";
  static final String							EXTRA_MAX_AGE_MILLISECS					= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  static final String								EXTRA_FILES_RES_ID						= EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String								EXTRA_TITLES_RES_ID						= EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String								EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String								EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static final String								EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Each status change goes through here so the field and the stored value agree.
   */
  private void setStatus( PlaylistStatus newStatus )
  {
    status		= newStatus;
    saveStatus( STATUS, status );
  }

  /**
   * A null or empty filename, a null playlist or an IOException while writing all end as
   * ERROR_SAVING with an error broadcast; only a completed write returns early after SAVED.
   */
  private void savePlaylist( Playlist playlistToSave, String filename )
  {
    if ( ( playlistToSave != null ) && ( filename != null ) && ( ! "".equals(filename ) ) )
    {
      setStatus( PlaylistStatus.SAVING );
      // Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
      loader				= new Playlist.PlaylistLoader( playlistToSave );
      if ( loader != null )
      {
        try
        {
          loader.writeFile( this, filename );
          setStatus( PlaylistStatus.SAVED );
          broadcastPlaylistSaved(filename);
          return;
        }
        catch ( IOException ioe )
        {
          ioe.printStackTrace();
        }
      }
    }
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  private void broadcastPlaylistSaved(String filename )
  {
    Intent intent				= new Intent();
    intent.setAction( BROADCAST_PLAYLIST_SAVED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FILENAME, filename );
    localBroadcaster.sendBroadcast( intent );
  }

  /**
   * commit writes synchronously on the worker thread, so a readStatus call made after this returns
   * sees the new value.
   */
  private void saveStatus( String key, PlaylistStatus newStatus )
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE );
    if ( preferences != null )
    {
      SharedPreferences.Editor editor			= preferences.edit();
      if ( editor != null )
      {
        editor.putString( key, newStatus.name() );
        editor.commit();
      }
    }
  }

  /**
   * Receivers learn the kind of failure from EXTRA_STATUS, which holds the status set just before
   * this call; the filename and id are added only when not null.
   */
  private void broadcastError( String filename, String playlistId )
  {
    Intent intent				= new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null )
    {
      intent.putExtra( EXTRA_FILENAME, filename );
    }
    if ( playlistId != null )
    {
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    localBroadcaster.sendBroadcast( intent );
  }

  static Playlist getCurrentPlaylist()
  {
    return( currentPlaylist );
  }

  /**
   * Like the two helpers below, this reads the stored status, so it reflects the last value stored
   * by any instance of the service.
   */
  static boolean isExpanding( ContextWrapper context )
  {
    return( readStatus( context ) == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus currentStatus = readStatus( context );
    return( ( currentStatus == PlaylistStatus.LOADING ) || ( currentStatus == PlaylistStatus.EXPANDING ) );
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus currentStatus = readStatus( context );
    return( ( currentStatus == PlaylistStatus.SAVING ) || ( currentStatus == PlaylistStatus.EXPANDING ) );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast in this class goes through
    // it.
    localBroadcaster		= LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy()
  {
    // Stops a read in progress, but a save in progress is left to finish because the loader is not
    // marked while the status is SAVING.
    if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( ( loader.isReading() || loader.isWriting() ) ) )
    {
      loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    }
    if ( ( expander != null ) && ( ( expander.isExpanding() || expander.isPending() ) ) )
    {
      expander.cancel();
    }
    super.onDestroy();
  }


  /**
   * Runs on the worker thread, one queued intent at a time, and dispatches on the action string.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if ( intent != null )
    {
      final String action= intent.getAction();
      if ( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        String filename					= intent.getStringExtra( EXTRA_FILENAME );
        long maxAgeMilliSecs			= intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

        if ( ( filename == null ) || ( "".equals( filename ) ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
          return;
        }

        Playlist playlist				= loadPlaylist( filename, maxAgeMilliSecs );
        // Any one of three signals counts: the flag set by a cancel request, a cancelled loader,
        // or a cancelled expander.
        if ( ( cancelled ) || ( ( loader != null ) && ( loader.isCancelled() ) ) || ( ( expander != null ) && ( expander.isCancelled() ) ) )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
          return;
        }
        if ( playlist != null )
        {
          Intent broadcastIntent		= null;
          if ( playlist != null )
          {
            broadcastIntent				= new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

            // Replaced before the broadcast, so a receiver that calls getCurrentPlaylist gets the
            // new playlist.
            currentPlaylist						= playlist;
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            localBroadcaster.sendBroadcast( broadcastIntent );
          }
        }
        else
        {
          // Covers the not-found, stale and read-error cases; EXTRA_STATUS tells the receiver
          // which one occurred.
          Intent broadcastIntent= new Intent();
          broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
          broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
          broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
          broadcastIntent.putExtra( EXTRA_FILENAME, filename );
          localBroadcaster.sendBroadcast( broadcastIntent );
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus( PlaylistStatus.EXPANDING );
        // Kept as a local so that a setCurrentPlaylist call during expansion cannot change which
        // playlist is being expanded.
        Playlist playlistBeforeExpanding	= currentPlaylist;
        if ( playlistBeforeExpanding == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
        Playlist playlistAfterExpanding= null;

        // Each id defaults to 0, which is not a valid resource id, so getStringArray throws
        // Resources.NotFoundException unless the caller supplies all four.
        int filesResID						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResID						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResID					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResID					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename						= intent.getStringExtra( EXTRA_FILENAME );
        // An empty filename disables saving, but a null one passes this test; with the flag set,
        // savePlaylist then ends as ERROR_SAVING.
        boolean saveAfterExpanding	= ( ( ! "".equals( filename ) ) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) );

        if ( cancelled )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistBeforeExpanding.id );
        }
        else if ( playlistBeforeExpanding != null )
        {
          Resources			resources		= getResources();
          if ( resources != null )
          {
            // The expander takes the id and name here, and the other metadata is copied just
            // below, so the expanded playlist keeps its identity.
            expander						= new Playlist.PlaylistExpander( playlistBeforeExpanding.id, playlistBeforeExpanding.name );
            if ( expander != null )
            {
              String [] files				= resources.getStringArray(filesResID);
              String [] titles				= resources.getStringArray(titlesResID);
              String [] descriptions		= resources.getStringArray(descriptionsResID);
              String [] trackTypes		= resources.getStringArray(trackTypesResID);

              expander.description			= playlistBeforeExpanding.description;
              expander.album			= playlistBeforeExpanding.album;
              expander.artist			= playlistBeforeExpanding.artist;
                expander.image		= playlistBeforeExpanding.image;

              playlistAfterExpanding		= expander.expand( files, titles, descriptions, trackTypes ).build();
            }
          }
        }
        // Checked after expand returns, because a cancel on the main thread can stop the expander
        // partway.
        if ( ( expander != null ) && ( expander.isCancelled() ) )
        {
          this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistBeforeExpanding.id );
        }
        else if ( playlistAfterExpanding != null )
        {
          this.setStatus( PlaylistStatus.EXPANDED );
          // Receives the expanded playlist, while currentPlaylist still points to the one before.
          AudioService.onPlaylistExpanded( playlistAfterExpanding );
          Intent broadcastIntent= null;
          if ( playlistAfterExpanding != null )
          {
            broadcastIntent		= new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

            // Replaced after AudioService is told and before the broadcast is sent.
            currentPlaylist						= playlistAfterExpanding;
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistAfterExpanding.id );

            localBroadcaster.sendBroadcast( broadcastIntent );
          }

          // A save sets SAVED or ERROR_SAVING, which overwrites EXPANDED as the stored status.
          if ( saveAfterExpanding )
          {
            savePlaylist( playlistAfterExpanding, filename );
          }
        }
        else if ( !cancelled )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistBeforeExpanding.id );
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Uses whatever currentPlaylist holds now, so a save requested during a load or expansion
        // writes the last playlist that finished.
        setStatus( PlaylistStatus.SAVING );
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
      }
      else if (ACTION_CANCEL.equals(action))

      {
      }

    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
   * worker is still busy with an earlier intent. The call to super still queues the cancel intent,
   * and its branch in onHandleIntent does nothing.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_CANCEL.equals( action ) )
      {
        cancelled	= true;
        if ( loader != null )
        {
          loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if ( expander != null )
        {
          expander.cancel();

        }
        // Asks the system to stop the service, which leads to onDestroy and its own cancellation
        // of the loader and expander.
        stopSelf();
      }
    }
    return( super.onStartCommand( intent, flags, startId ) );
  }

}
