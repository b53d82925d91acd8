/*
 * Drives the navigation engine's lifecycle and feeds it position, GPS-state, orientation and other
 * events from one dedicated status thread. Callers on any thread record wishes in a shared Wanted
 * record under the StatusThread monitor and wake the thread. Each loop cycle compares Wanted with
 * the engine's Current state and picks one action in checkStatus and checkSleep. It does that
 * action's bookkeeping in updateStatus while still locked, then performs the action on snapshots
 * with the lock released. Engine reports return through EngineStatus, which updates Current and
 * wakes the loop. Static wrappers create the thread lazily, and the class also gathers device
 * identifiers for licence locking.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider;
import com.cyvotor.igo.javaclient.sdcard.Mount;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.program.ProgramPhases;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Collection of static functions related to the navigation engine.
 */
public final class ServerRunner {

    /**
     * Shared GPS state codes for both Wanted.gpsStatus and Current.gpsStatus; do_gpsstatus maps
     * each to one engine call. GPS_ENABLED is transient: once delivered, do_gpsstatus rewrites
     * both sides to GPS_CONNECTED.
     */
    public static final int GPS_CONNECTED = 1;    // This means we properly receive data from GPS receiver
    public static final int GPS_DISCONNECTED = 0; // Disconnected intentionally or we haven't had our first position fix
    public static final int GPS_LOST = 2;         // Device had pos fix in the past, but we lost that
    public static final int GPS_DENIED = 3;       // Access to GPS is currently denied
    public static final int GPS_ENABLED = 4;      // Called when access is reenabled

    private static final String logname = "ServerRunner";

    // Android ID value that is not unique, treated as missing
    private static final String NOT_UNIQUE_22_AID = "9774D56D682E549C";

    public static volatile boolean background_navigation = false;

    /**
     * Receives each NMEA sentence on the status thread just before the same sentence is handed to
     * the engine, in the order the sentences were queued.
     */
    interface IForwardedNmeaListener {
        void onNmeaForwardedToEngine(long timestamp, String nmeaSentence);
    }

    /**
     * The one live status thread. getStatusThread creates it lazily under the class lock, and run
     * clears it through setStatusThread(null) when its loop ends, so the next static call builds
     * and starts a fresh thread. It is volatile so tryGetStatusThread and isEngineStopping can
     * read it without locking.
     */
    private static volatile StatusThread statusThread = null;

    /**
     * Generation counter bumped on every NNG_ENGINE_RESTARTING. callNNG queues a query only when
     * the caller's index matches it, so work captured for an earlier engine run is dropped. For
     * example, a caller that read 2 from getEngineIndex before a restart made it 3 has its query
     * discarded.
     */
    private static volatile int engineIndex = 0;

    /**
     * The engine state as last reported through EngineStatus, plus the GPS state last pushed to
     * the engine; the predicates below classify the status for the scheduling logic.
     */
    private static final class Current implements Cloneable
    {
        int status = NNG.NNG_ENGINE_CREATED;
        int gpsStatus = GPS_DISCONNECTED;

        /**
         * Object.clone copies both int fields, so the copy is a complete snapshot. Null comes back
         * only if clone throws, which cannot happen because the class implements Cloneable.
         */
        public Current copy() {
            Current ret = null;
            try {
                ret = (Current)clone();
            }
            catch (CloneNotSupportedException e) {
                // should not ever happen
                DebugLogger.D1(logname, "should not ever happen", e);
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Transitional statuses are the ones not listed here: starting, restarting, entering or
         * leaving the main loop, stopping, and the two in-progress focus changes. An unknown
         * status value also counts as changing, and SETTING_FOCUS and LOSING_FOCUS are both
         * changing and running.
         */
        public boolean isChanging() {
            switch (status) {
            case NNG.NNG_ENGINE_CREATED:
            case NNG.NNG_ENGINE_ALMOST_STARTED:
            case NNG.NNG_ENGINE_STARTED:
            case NNG.NNG_ENGINE_STOPPED:
            case NNG.NNG_ENGINE_DESTROYED:
            case NNG.NNG_ENGINE_SET_FOCUS:
            case NNG.NNG_ENGINE_LOST_FOCUS:
                return false;
            }
            return true;
        }

        /**
         * Only ALMOST_STARTED, STARTED and SET_FOCUS count as foreground. A foreground status
         * keeps checkSleep from choosing a long sleep and is required before orientation changes
         * are delivered.
         */
        public boolean isInForeground() {
            switch (status) {
            case NNG.NNG_ENGINE_ALMOST_STARTED:
            case NNG.NNG_ENGINE_STARTED:
            case NNG.NNG_ENGINE_SET_FOCUS:
                return true;
            }
            return false;
        }

        /**
         * Unlike the other predicates this ignores the status and asks the listener
         * implementations directly. It is false whenever the sync-tool configuration flag is set,
         * and true only when both the location and the NMEA listener report listening.
         */
        public boolean isListening() {
            return !Config.is_synctool && LocationListenerImpl.isListening() && NmeaListenerImpl.isListening();
        }

        /**
         * Running spans ALMOST_STARTED through the focus states, including the in-progress ones.
         * CREATED, the start-up statuses, stopping and the stopped or destroyed states are not
         * running.
         */
        public boolean isRunning() {
            switch (status) {
            case NNG.NNG_ENGINE_ALMOST_STARTED:
            case NNG.NNG_ENGINE_STARTED:
            case NNG.NNG_ENGINE_SETTING_FOCUS:
            case NNG.NNG_ENGINE_SET_FOCUS:
            case NNG.NNG_ENGINE_LOSING_FOCUS:
            case NNG.NNG_ENGINE_LOST_FOCUS:
                return true;
            }
            return false;
        }

        /**
         * CREATED counts as starting, so a freshly created or reset engine reports starting even
         * before StartEngine has been called.
         */
        public boolean isStarting() {
            switch (status) {
            case NNG.NNG_ENGINE_CREATED:
            case NNG.NNG_ENGINE_STARTING:
            case NNG.NNG_ENGINE_RESTARTING:
            case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP:
            case NNG.NNG_ENGINE_ALMOST_STARTED:
                return true;
            }
            return false;
        }

    }

    /**
     * Requests gathered from other threads, written only while holding the StatusThread monitor.
     * Each *_requested_at value is compared with the matching *_processed_at field of
     * StatusThread, and a difference means new data is waiting. statusQueue is consumed one entry
     * per loop cycle, in arrival order.
     */
    private static final class Wanted implements Cloneable {
        Queue<Integer> statusQueue = new ArrayDeque<Integer>();
        Queue<NmeaEvent> nmeaQueue = new ArrayDeque<NmeaEvent>();
        Location loc;
        /**
         * elapsedRealtime of the latest onLocationChanged call. A newer location overwrites loc
         * before delivery, so only the most recent one reaches the engine.
         */
        long loc_requested_at;
        /**
         * This is a counter, not a time: each onNmeaReceived pre-increments it and stamps the new
         * event's received field with the new value.
         */
        long nmea_requested_at;
        long sats_requested_at;
        int gpsStatus = GPS_DISCONNECTED;
        boolean lowMemory = false;
        /**
         * Volatile because GetOrientation reads it from other threads without taking the monitor.
         */
        volatile int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        /**
         * The engine-side wish for the listeners. EngineStatus sets it while the engine is running
         * or changing, setGpsListener sets it, and checkSleep clears it before a long sleep.
         * Listeners are active only when this and ui_gpsListener are both true;
         * combined_gpslistener holds that AND and is recomputed in every checkStatus.
         */
        boolean gpsListener = false;
        boolean combined_gpslistener;
        boolean ui_gpsListener = true;
        boolean timeChange = false;
        /**
         * True when the pending location came from the network provider; recomputed at the start
         * of each checkStatus.
         */
        boolean network_provider;

        // prechecked values
        boolean prechecked_androidgo;

        /**
         * runCycle fills both prechecked values before it takes the monitor, because computing
         * them calls into other components. checkStatus and checkSleep then read them under the
         * lock.
         */
        ResumeHandler.State prechecked_resumedStatus;

        /**
         * Shallow clone: only nmeaQueue is replaced by a fresh copy. This lets the snapshot that
         * runCycle uses outside the lock read queued sentences while producers keep appending to
         * the live queue.
         */
        public Wanted copy() {
            Wanted ret = null;
            try {
                ret = (Wanted)clone();
                ret.nmeaQueue = new ArrayDeque<NmeaEvent>(nmeaQueue);
            }
            catch (CloneNotSupportedException e) {
                // should not ever happen
                DebugLogger.D1(logname, "should not ever happen", e);
                e.printStackTrace();
            }
            return ret;

        }

    }

    /**
     * One queued NMEA sentence. received is the sequence number taken from nmea_requested_at (1,
     * 2, 3 after a reset) and is used to tell which sentences have been sent. timestamp is the
     * caller's own value, passed through to the engine.
     */
    private static class NmeaEvent implements Cloneable {
        long received;
        long timestamp;
        String sentence;

        NmeaEvent(long received, long timestamp, String sentence) {
            this.received = received;
            this.timestamp = timestamp;
            this.sentence = sentence;
        }
    }

    /**
     * Run on the status thread, while it holds its monitor, each time the engine reports
     * NNG_ENGINE_STARTED. Nothing in this class clears the list, so hooks run again after every
     * restart.
     */
    public static final List<Runnable> postStartEngineHooks = new ArrayList<Runnable>();

    /**
     * Copy-on-write so callbacks can be added from any thread while do_stopengine iterates. Each
     * registered callback runs once at the next engine stop, and the list is then emptied.
     */
    private static List<Runnable> sEngineStoppedCallbacks = new CopyOnWriteArrayList<Runnable>();

    public static void addEngineStoppedCallback (final Runnable r) {
        sEngineStoppedCallbacks.add(r);
    }

    /**
     * Iterated on the status thread by do_locchanged_gps for every forwarded sentence.
     */
    private static ArrayList<IForwardedNmeaListener> forwardedNmeaListeners = new ArrayList<IForwardedNmeaListener>();

    public static void AddForwardedNmeaListener(IForwardedNmeaListener listener) {
        forwardedNmeaListeners.add(listener);
    }

    /**
     * Owns the engine's scheduling loop. Every change to mWanted and mCurrent happens while
     * holding this object's monitor. The engine actions themselves run with the monitor released,
     * except do_sleep, which waits on it.
     */
    private static final class StatusThread extends Thread
    {
        /**
         * Action codes. checkStatus and checkSleep return one per cycle, updateStatus does its
         * locked bookkeeping for it, runCycle performs it, and loggingStatus names it.
         */
        private static final int DO_LOWMEMORY = 1;
        private static final int DO_STARTENGINE = 3;
        private static final int DO_STOPENGINE = 5;
        private static final int DO_RESUMEENGINE = 6;
        private static final int DO_SUSPENDENGINE = 7;
        private static final int DO_SLEEP = 8;
        private static final int DO_ENGINESTATUS_TIMEOUT = 9;
        private static final int DO_SETLOCATIONLISTENER = 13;
        private static final int DO_RUNCYCLE = 12;
        private static final int DO_GPSSTATUS = 15;
        private static final int DO_ASSUME_GPS_CONNECTED = 16;
        private static final int DO_LOCCHANGED_NETWORK = 17;
        private static final int DO_LOCCHANGED_GPS = 18;
        private static final int DO_ORIENTATIONCHANGED = 19;
        private static final int DO_TIMECHANGE = 20;
        private static final int DO_CALLNNG = 21;
        private static final int DO_GARBAGECOLLECT = 22;
        private static final int DO_ANDROIDGO = 23;
        private static final int DO_INTERRUPTED = 24;
        private static final int DO_POLL_GPS_ENABLED = 25;
        private static final int DO_SATSCHANGED_GPS = 26;

        private final Wanted mWanted = new Wanted();
        private final Current mCurrent = new Current();

        /**
         * Queries from callNNG. Each cycle peeks at the head; when DO_CALLNNG is chosen,
         * updateStatus polls it off under the lock and runCycle runs it afterwards. The queue is
         * cleared when the engine restarts.
         */
        private final Queue<Runnable> wantCallNNG = new ArrayDeque<Runnable>();

        /**
         * Separate looper thread used only by runOnHandlerThread; it is quit when the status loop
         * ends.
         */
        private HandlerThread mHandlerThread;
        private Handler mHandler;

        /**
         * Set by every notifyStatusThread. If a request arrived while the loop was working outside
         * the lock, do_sleep finds this set and skips its wait, so that wake-up is not lost. The
         * next cycle then evaluates the new request.
         */
        private boolean notified = false;
        /**
         * Set when the wait in do_sleep is interrupted. From then on checkAbnormalStatus queues
         * another STOPPED wish every cycle. checkStatus also maps an interrupted, non-running
         * engine with nothing queued to DO_INTERRUPTED, which ends the loop.
         */
        private boolean interrupted = false;
        /**
         * Result of checkSleep: true picks the long background wait in do_sleep, and false picks
         * the short max_timeout_foreground wait.
         */
        private boolean sleep_well;
        /**
         * Set by do_stopengine so that run leaves its loop after the current cycle.
         */
        private boolean terminateThreadRequested = false;

        /**
         * Time at which the status moved from a settled status to a changing one. checkStatus
         * declares DO_ENGINESTATUS_TIMEOUT when a change lasts longer than the startengine_timeout
         * setting.
         */
        private long status_changing_started_at;
        /**
         * Processed markers hold the requested_at value, or NMEA sequence number, last handed to
         * the engine. locChanged_valid_processed_at is different: it moves only with GPS-type
         * positions and NMEA, never with network positions. It drives both the GPS-lost timeout
         * and the network-position gate.
         */
        private long satsChanged_processed_at;
        private long locChanged_processed_at;
        private long nmeaReceived_processed_at;
        private long locChanged_valid_processed_at;
        /**
         * True until the first DO_ASSUME_GPS_CONNECTED; resetGpsStatusVariables does not reset it.
         * While it is true, even a network location or an NMEA sentence makes the loop assume GPS
         * is connected first.
         */
        private boolean no_locchanged_yet = true;
        /**
         * Time of the last listener switch. checkStatus allows the next switch only
         * min_setlistener_timeout (1000 ms) later.
         */
        private long setLocationListener_processed_at = 0;
        /**
         * Cache stamps for isOnTheRoad; each answer is reused for 5000 ms.
         */
        private long ontheroad_was_true_at = 0;
        private long ontheroad_was_false_at = 0;
        /**
         * Set on each resume, and the GPS-lost check waits 30000 ms after it. Because it starts at
         * 0, the grace period is also over once elapsedRealtime passes 30000 ms.
         */
        private long resumed_at = 0;

        /**
         * Upper bound for a foreground wait. The constructor sets it to the smaller of two
         * configured timeouts but never below 100 ms: settings of 500 and 2000 give 500, and
         * settings of 50 and 80 give 100.
         */
        private int max_timeout_foreground = 0;
        /**
         * Start of the current DO_GARBAGECOLLECT interval; do_garbagecollect moves it to the time
         * of each collection.
         */
        private long memorywatcher_last = SystemClock.elapsedRealtime();
        /**
         * Becomes true after the first DO_LOCCHANGED_GPS action or the first network position
         * actually used. Until then, network positions pass regardless of the timer.
         */
        private boolean first_position_processed;

        private static final int min_timeout_foreground = 100;
        private static final int min_setlistener_timeout = 1000;

        /**
         * sleepIndex counts completed waits in do_sleep. sleepTestIndex_poll_gps_enabled remembers
         * that count at the last poll, so checkSleep issues DO_POLL_GPS_ENABLED at most once per
         * completed wait.
         */
        int sleepTestIndex_poll_gps_enabled = 0;
        int sleepIndex = 0;
        /**
         * A flag in a one-element array that doubles as its own monitor, separate from the
         * thread's. do_sleep and the end of run set it and notify waitForWait callers.
         */
        private boolean[] sleepEvent = { false };

        /**
         * Orientation last handled by the thread. It is reset to UNSPECIFIED on restart so that
         * the wanted orientation differs from it and is sent again.
         */
        private int orientation_current = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        /**
         * Starts the helper handler thread at once; the status thread itself is started by
         * getStatusThread.
         */
        StatusThread() {
            super(logname);
            max_timeout_foreground = Math.max(min_timeout_foreground,
                    Math.min(Config.update_denied_timeout_foreground, Config.memorywatcher_timeout_foreground));
            resetGpsStatusVariables();
            mHandlerThread = new HandlerThread("EmptyHandlerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        /**
         * Unknown values fall through to a placeholder name.
         */
        public static String EngineStatusName(int status) {
            switch (status) {
                case NNG.NNG_ENGINE_CREATED:
                    return "NNG_ENGINE_CREATED";
                case NNG.NNG_ENGINE_STARTING:
                    return "NNG_ENGINE_STARTING";
                case NNG.NNG_ENGINE_RESTARTING:
                    return "NNG_ENGINE_RESTARTING";
                case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP:
                    return "NNG_ENGINE_JUSTENTERINGMAINLOOP";
                case NNG.NNG_ENGINE_ALMOST_STARTED:
                    return "NNG_ENGINE_ALMOST_STARTED";
                case NNG.NNG_ENGINE_STARTED:
                    return "NNG_ENGINE_STARTED";
                case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
                    return "NNG_ENGINE_JUSTLEAVINGMAINLOOP";
                case NNG.NNG_ENGINE_STOPPING:
                    return "NNG_ENGINE_STOPPING";
                case NNG.NNG_ENGINE_STOPPED:
                    return "NNG_ENGINE_STOPPED";
                case NNG.NNG_ENGINE_DESTROYED:
                    return "NNG_ENGINE_DESTROYED";
                case NNG.NNG_ENGINE_SETTING_FOCUS:
                    return "NNG_ENGINE_SETTING_FOCUS";
                case NNG.NNG_ENGINE_SET_FOCUS:
                    return "NNG_ENGINE_SET_FOCUS";
                case NNG.NNG_ENGINE_LOSING_FOCUS:
                    return "NNG_ENGINE_LOSING_FOCUS";
                case NNG.NNG_ENGINE_LOST_FOCUS:
                    return "NNG_ENGINE_LOST_FOCUS";
            }
            return "<update this table>";
        }

        /**
         * Called under the lock at the start of every cycle, so after an interrupt each cycle
         * appends one more STOPPED wish.
         */
        private void checkAbnormalStatus() {
            if (interrupted) {
                want(NNG.NNG_ENGINE_STOPPED);
            }
        }

        /**
         * Refines a DO_SLEEP verdict. A long sleep is allowed only when the engine is neither in
         * foreground nor changing, and is either fully paused or not running. If the listeners are
         * still on, the sleep becomes a cycle that first turns them off. Example: a stopped engine
         * with listeners on has gpsListener cleared and DO_RUNCYCLE returned. The next checkStatus
         * then sees combined false against listening true and issues DO_SETLOCATIONLISTENER once
         * the 1000 ms throttle allows.
         */
        private int checkSleep(int todo) {
            sleep_well = false;
            if (todo == DO_SLEEP) {
                if (mCurrent.isInForeground()) {
                    sleep_well = false; // definitely no
                }
                else if (mCurrent.isChanging()) {
                   sleep_well = false; // definitely no
                }
                else if (mWanted.prechecked_resumedStatus == ResumeHandler.State.FULLY_PAUSED) {
                    DebugLogger.D5(logname, "...fully paused, sleep well = true");
                    sleep_well = true;
                }
                else if (!mCurrent.isRunning()) {
                    DebugLogger.D5(logname, "...engine is not running, sleep well = true");
                    sleep_well = true; // definitely yes
                }
                if (sleep_well && mCurrent.isListening()) {
                    mWanted.gpsListener = false;
                    todo = DO_RUNCYCLE;
                }
            }
            // Once per completed wait, a running, settled engine whose listeners are off has its
            // GPS permission state rechecked. DO_POLL_GPS_ENABLED does nothing itself; its work is
            // the update_denied call in updateStatus.
            if (todo == DO_SLEEP) {
                if (sleepTestIndex_poll_gps_enabled != sleepIndex) {
                    if (Application.NNG_FullyLoaded && mCurrent.isRunning() && !mCurrent.isChanging() && !mCurrent.isListening()) {
                        sleepTestIndex_poll_gps_enabled = sleepIndex;
                        todo = DO_POLL_GPS_ENABLED;
                    }
                }
            }
            return todo;
        }



        /**
         * Chooses the single action for this cycle, under the lock, in strict priority. The order
         * is: status-change timeout, sleeping through a start or focus change, low memory, one
         * queued status wish, pending AndroidGo actions, listener switching, GPS status,
         * positions, NMEA, satellites, the GPS-lost timer, orientation, time change, queued engine
         * calls, periodic garbage collection, and finally sleep. Because of this order, a GPS
         * status change is delivered before any waiting position.
         */
        private int checkStatus(Runnable query, long now, IMapView v) {
            String prov_name = null;
            int do_what;
            mWanted.combined_gpslistener = mWanted.gpsListener && mWanted.ui_gpsListener;

            mWanted.network_provider = false;
            if (mWanted.loc != null)  {
                prov_name = mWanted.loc.getProvider();
                if (prov_name != null) {
                    mWanted.network_provider = prov_name.equals(LocationManager.NETWORK_PROVIDER);
                }
            }

            if (mCurrent.isChanging() && isStopping()) {
                DebugLogger.D5(logname, "StopEngine would not be called now.");
            }

            // Example: a change that began at 10000 ms, with the default 120000 ms limit, times
            // out on the first cycle after 130000 ms. updateStatus then forces the status back to
            // CREATED.
            if (mCurrent.isChanging() && status_changing_started_at + Config.getInt("debug", "startengine_timeout", 120000) < now) {
                do_what = DO_ENGINESTATUS_TIMEOUT;
            } else if (mCurrent.isChanging() && !isStopping()) {
                do_what = DO_SLEEP;
            } else if (mWanted.lowMemory && mCurrent.isRunning()) {
                do_what = DO_LOWMEMORY;
            } else {
                // At most one wish is taken per cycle. A start-type wish resumes a running engine
                // or starts a stopped one. STOPPED always stops, and DESTROYED stops only a
                // running engine. LOST_FOCUS suspends only a running engine and is otherwise
                // discarded.
                if (!mWanted.statusQueue.isEmpty()) {
                    switch (mWanted.statusQueue.remove()) {
                        case NNG.NNG_ENGINE_ALMOST_STARTED:
                        case NNG.NNG_ENGINE_STARTED:
                        case NNG.NNG_ENGINE_SET_FOCUS:
                            if (mCurrent.isRunning()) {
                                do_what = DO_RESUMEENGINE;
                            } else {
                                do_what = DO_STARTENGINE;
                            }
                            return do_what;
                        case NNG.NNG_ENGINE_STOPPED:
                            return DO_STOPENGINE;
                        case NNG.NNG_ENGINE_DESTROYED:
                            if (mCurrent.isRunning()) {
                                do_what = DO_STOPENGINE;
                            } else {
                                do_what = DO_SLEEP;
                            }
                            return do_what;
                        case NNG.NNG_ENGINE_LOST_FOCUS:
                            if (mCurrent.isRunning()) {
                                return DO_SUSPENDENGINE;
                            }
                            break;
                    }
                    // other wanted statuses are dropped, go on with the remaining checks
                }
                if (mWanted.prechecked_androidgo && mCurrent.isRunning()) {
                    do_what = DO_ANDROIDGO;
                } else if (mWanted.combined_gpslistener != mCurrent.isListening() && setLocationListener_processed_at + min_setlistener_timeout < now) {
                    do_what = DO_SETLOCATIONLISTENER;
                } else if (!mWanted.gpsListener && mWanted.ui_gpsListener && !mCurrent.isListening() && mCurrent.isInForeground()) {
                    mWanted.gpsListener = true;
                    do_what = DO_RUNCYCLE;
                } else if (mCurrent.isRunning()) {

                    // While the status is ALMOST_STARTED, the engine gets no GPS status,
                    // positions, NMEA or satellite updates; they stay pending until it reaches
                    // STARTED.
                    if (mCurrent.status != NNG.NNG_ENGINE_ALMOST_STARTED) {
                        if (mWanted.gpsStatus != mCurrent.gpsStatus) {
                            return DO_GPSSTATUS;
                        }

                        // A GPS-type location, or a network one arriving before any such
                        // assumption, takes three cycles when GPS is not marked connected. First
                        // DO_ASSUME_GPS_CONNECTED sets the wanted status to CONNECTED. Next,
                        // DO_GPSSTATUS calls GpsConnect(true). The location itself goes out on the
                        // third cycle. A location with no provider name skips this and goes
                        // straight to DO_LOCCHANGED_GPS.
                        if (mWanted.loc_requested_at != locChanged_processed_at && mWanted.loc != null) {
                            if ((prov_name != null) && ((!mWanted.network_provider) || no_locchanged_yet)) {
                                if (mCurrent.gpsStatus != GPS_CONNECTED) {
                                    return DO_ASSUME_GPS_CONNECTED;
                                }
                            }
                            if (mWanted.network_provider) {
                                do_what = DO_LOCCHANGED_NETWORK;
                            } else {
                                do_what = DO_LOCCHANGED_GPS;
                            }
                            return do_what;
                        }

                        // NMEA triggers the same connect-first step, but only until the first
                        // assumption has been made.
                        if (mWanted.nmea_requested_at != nmeaReceived_processed_at && !mWanted.nmeaQueue.isEmpty()) {
                            if (no_locchanged_yet && mCurrent.gpsStatus != GPS_CONNECTED) {
                                return DO_ASSUME_GPS_CONNECTED;
                            }
                           return DO_LOCCHANGED_GPS;
                        }

                        if (mWanted.sats_requested_at != satsChanged_processed_at) {
                            return DO_SATSCHANGED_GPS;
                        }
                    }

                    // GPS is declared lost when no GPS-type position or NMEA sentence has been
                    // handled for gps_lost_timeout and the last resume is more than 30000 ms old.
                    // The next cycle's DO_GPSSTATUS then calls GpsLost. Example: with last valid
                    // data at 200000, a resume at 100000 and a 10000 ms timeout, the first cycle
                    // after 210000 sets GPS_LOST.
                    if (mCurrent.gpsStatus == GPS_CONNECTED) {
                        if (locChanged_valid_processed_at + Config.gps_lost_timeout < now) {
                            // Grace period for the first fix acquisition
                            if (resumed_at + 30000 < now) {
                                mWanted.gpsStatus = GPS_LOST;
                                DebugLogger.D5(logname, "locChanged_valid_processed timed out");
                                return DO_RUNCYCLE;
                            }
                        }
                    }

                    // Orientation changes are delivered only in foreground and with a map view
                    // present; otherwise they stay pending.
                    if (mWanted.orientation != orientation_current && mCurrent.isInForeground() && v != null) {
                        do_what = DO_ORIENTATIONCHANGED;
                    } else if (mWanted.timeChange) {
                        do_what = DO_TIMECHANGE;
                    } else if (query != null) {
                        do_what = DO_CALLNNG;
                    } else if (memorywatcher_last + Config.memorywatcher_timeout_foreground < now) {
                        do_what = DO_GARBAGECOLLECT;
                    } else {
                        do_what = DO_SLEEP;
                    }
                } else {
                    // With the engine not running, only an interrupt changes the outcome from
                    // sleep here.
                    if (interrupted) {
                        do_what = DO_INTERRUPTED;
                    } else {
                        do_what = DO_SLEEP;
                    }
                }
            }
            return do_what;
        }
        /**
         * Runs on the snapshot outside the lock. For a non-network location it also starts the
         * GPS-lost timer from that location's arrival time.
         */
        private void do_assume_gps_connected(Wanted wanted) {
            DebugLogger.D5(logname, "GPS now assumed connected");
            no_locchanged_yet = false;
            if (!wanted.network_provider) {
                locChanged_valid_processed_at = wanted.loc_requested_at;
            }
        }

        /**
         * Reports the current free Java memory to the engine and logs how much the call freed. The
         * values are bytes, shifted right by 10 to show KB.
         */
        private void do_garbagecollect(long now) {
            int fm = Application.freeMemory();
            DebugLogger.D5(logname, "Free memory = " + (fm >> 10) + " KB");
            NNG.SetJavaFreeMemory(fm);

            int fm_after = Application.freeMemory();
            DebugLogger.D5(logname, "After freeing = " + (fm_after >> 10) + " KB  (Gain: " + ((0.0 + fm_after - fm) / 1024.0) + " KB)");
            memorywatcher_last = now;
        }

        /**
         * updateStatus has already set mCurrent.gpsStatus to the wanted value. GPS_ENABLED is the
         * one case that writes back: both sides become CONNECTED under the lock, so the next
         * checkStatus sees no difference and does not call GpsEnabled again.
         */
        private void do_gpsstatus(Wanted wanted) {
            switch (wanted.gpsStatus) {
                case GPS_CONNECTED:
                    DebugLogger.D5(logname, "NNG.GpsConnect(true)");
                    NNG.GpsConnect(true);
                    break;
                case GPS_DISCONNECTED:
                    DebugLogger.D5(logname, "NNG.GpsConnect(false)");
                    NNG.GpsConnect(false);
                    break;
                case GPS_LOST:
                    DebugLogger.D5(logname, "NNG.GpsLost");
                    NNG.GpsLost();
                    break;
                case GPS_ENABLED:
                    synchronized (StatusThread.this) {
                        mWanted.gpsStatus = GPS_CONNECTED;
                        mCurrent.gpsStatus = GPS_CONNECTED;
                    }
                    DebugLogger.D5(logname, "NNG.GpsEnabled");
                    NNG.GpsEnabled();
                    break;
                case GPS_DENIED:
                    DebugLogger.D5(logname, "NNG.GpsDenied");
                    NNG.GpsDenied();
                    break;
            }
        }

        /**
         * One call can deliver both a pending location and the oldest queued NMEA sentence. The
         * sentence sent here leaves the live queue only during the next DO_LOCCHANGED_GPS cycle,
         * because updateStatus runs before the action. Example: with queue [1,2,3] and marker 0,
         * this sends 1; the next such cycle drops 1 and sends 2.
         */
        private void do_locchanged_gps(Wanted wanted, long now) {
            if (wanted.loc_requested_at != locChanged_processed_at) {
                locChanged_processed_at = wanted.loc_requested_at;
                locChanged_valid_processed_at = wanted.loc_requested_at;
                NNG.onLocationChanged(wanted.loc);
            }

            // The head is read with element(), not removed: this method runs outside the lock on
            // a copy of mWanted's queue taken under the lock, and the sent head is removed from
            // mWanted's queue under the lock in remove_stale_nmea.
            if (wanted.nmea_requested_at != nmeaReceived_processed_at && !wanted.nmeaQueue.isEmpty()) {
                NmeaEvent nmeaEvent = wanted.nmeaQueue.element();
                nmeaReceived_processed_at = nmeaEvent.received;
                // NMEA also counts as valid GPS data for the lost timer, stamped with this cycle's
                // time rather than the sentence's own.
                locChanged_valid_processed_at = now;

                // Notify listeners.
                for (IForwardedNmeaListener listener : forwardedNmeaListeners)
                    listener.onNmeaForwardedToEngine(nmeaEvent.timestamp, nmeaEvent.sentence);

                NNG.onNmeaReceived(nmeaEvent.timestamp, nmeaEvent.sentence);

                // Queue is cleaned after calling NNG, by remove_stale_nmea
            }

            // Set even when only an NMEA sentence was sent.
            first_position_processed = true;
        }

        /**
         * Network positions are ignored while the engine reports being on the road. Otherwise one
         * is used only before any position has been handled, or when the GPS-type data is at least
         * network_jelre_fanyalodunk_timeout old. Its speed is forced to 0, and the snapshot shares
         * the Location object with mWanted, so the change is visible there too. Either way the
         * location is marked processed so it is not tried again.
         */
        private void do_locchanged_network(Wanted wanted, long now) {


            if (isOnTheRoad(now)) {
                DebugLogger.D5(logname, "Network position not used for navigation");
            }
            else
            {
                if (!first_position_processed || locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout <= now) {
                    wanted.loc.setSpeed(0f);
                    NNG.onLocationChanged(wanted.loc);
                    DebugLogger.D5(logname, "network position processed. It will not affect our expiration timer.");
                    DebugLogger.D5(logname, String.format("proc time: %d, now: %d., delta: %d. First pos processed: %b",
                            locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout,
                            now,
                            locChanged_valid_processed_at + Config.network_jelre_fanyalodunk_timeout - now,
                            first_position_processed));
                    first_position_processed = true;
                }
                else
                {
                    DebugLogger.D5(logname, "Dropping network position as we have fresh GPS signal");
                }
            }

            locChanged_processed_at = wanted.loc_requested_at;
       }

        /**
         * orientation_current is updated whether or not the engine was told, so checkStatus does
         * not pick this same change again.
         */
        private void do_orientationchanged(Wanted wanted, IMapView v) {
            DebugLogger.D5(logname, "do_orientationchanged: " + orientation_current + " -> " + wanted.orientation);
            if (orientation_current != wanted.orientation) {
                if (NNG.IsIntroEnded()) {
                    NNG.OrientationChanged(wanted.orientation);
                    DebugLogger.D5(logname, "NNG.OrientationChanged completed");
                }
            }
            orientation_current = wanted.orientation;
        }

        /**
         * Also stamps resumed_at, which opens the 30000 ms grace period of the GPS-lost check.
         */
        private void do_resumeengine(long now) {
            DebugLogger.D5(logname, "NNG.Resume prepare");
            NNG.Resume();
            DebugLogger.D5(logname, "NNG.Resume done");
            IgoActivity iActivity = Application.getIgoActivity();
            if (iActivity != null) {
                iActivity.hideLoadAnimation();
            }
            resumed_at = now;
        }

        /**
         * Only the stamp is tracked; the engine is told that satellites changed, with no data
         * attached.
         */
        private void do_satschanged_gps(Wanted wanted) {
            if (wanted.sats_requested_at != satsChanged_processed_at) {
                satsChanged_processed_at = wanted.sats_requested_at;
                NNG.onSatellitesChanged();
            }
        }

        /**
         * Both listener implementations follow the same combined wish. The timestamp feeds the
         * 1000 ms throttle in checkStatus.
         */
        private void do_setlocationlistener(Wanted wanted) {
            LocationListenerImpl.setLocationListener(wanted.combined_gpslistener);
            NmeaListenerImpl.setNmeaListener(wanted.combined_gpslistener);
            setLocationListener_processed_at = SystemClock.elapsedRealtime();
        }

        /**
         * Runs inside the synchronized block of runCycle, so wait releases the monitor and any
         * synchronized request method can wake it. waitForWait callers are released before the
         * wait starts. A long sleep on a fully loaded engine is bracketed by
         * setWaitInfinitely(true) and setWaitInfinitely(false), the latter in finally. An
         * interrupt is recorded for checkAbnormalStatus.
         */
        private void do_sleep() {
            boolean stopGpsOnly = false;
            synchronized (sleepEvent) {
                sleepEvent[0] = true;
                sleepEvent.notifyAll();
            }
            // A notification that came while the thread was busy outside the lock means work is
            // already waiting, so the wait is skipped and sleepIndex does not advance.
            if (notified) {
                notified = false;
            } else {
                try {

                    if (sleep_well) {
                        if (Application.NNG_FullyLoaded) {
                            stopGpsOnly = true;
                            NNG.setWaitInfinitely(true);
                        }
                        if (Config.memorywatcher_timeout_background > 0) {
                            wait(Config.memorywatcher_timeout_background);  // it does not have to occur but that's ok
                        } else {
                            wait();
                        }
                    } else { // user won't wait too much, so wake up regularly
                        wait(max_timeout_foreground);
                    }
                } catch (InterruptedException e) {
                    interrupted = true;
                } finally {
                    if (stopGpsOnly) {
                        NNG.setWaitInfinitely(false);
                    }
                    notified = false;
                    sleepIndex++;
                }
            }
        }

        /**
         * Runs outside the lock. It sends the current screen orientation and fills the start
         * parameters. It then chooses a device identifier according to the licence lock mode,
         * exiting the application when none is found. Finally it prepares the engine environment,
         * calls StartEngine, and polls until the reported status leaves CREATED and stops changing
         * before checking whether the start succeeded.
         */
        private void do_startengine(Current current) {
            if (Application.NNG_FullyLoaded) {
                int orient =
                        Application.anApplication.getResources().getConfiguration().orientation;

                setOrientation(orient);
                IgoActivity iActivity = Application.getIgoActivity();

                setStartEngineIntParams(iActivity);

                String deviceId = null;
                String lockedTo;

                // Get DeviceID -- if we don't have it, we should not start the engine ever
                if ( Config.licence_lock_hardcoded_to != null && !Config.licence_lock_hardcoded_to.isEmpty() && !Config.licence_lock_hardcoded_to.equals("0"))
                {
                    // A hardcoded lock mode overrides the configured one unless it is null, empty
                    // or "0".
                    lockedTo = Config.licence_lock_hardcoded_to;
                }
                else
                {
                    lockedTo = Config.getString("android", "locked_to",  Config.def_locked_to);
                }

                // On models listed in gravis71g_build_model_names, the id is first read from a
                // file with its colons removed. That value stays only where no later branch
                // assigns deviceId: auto mode keeps it, and manufactureid keeps it when the
                // provider is not valid.
                boolean isGravis71g = false;
                for (String gravis : Config.gravis71g_build_model_names) {
                    if (gravis.equals(android.os.Build.MODEL)) {
                        isGravis71g = true;
                        break;
                    }
                }
                if (isGravis71g) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(
                                new File("/data/misc/wifi/gps_uuid")));
                        deviceId = br.readLine();
                        deviceId = deviceId.replaceAll(":", "");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // Mode names are matched ignoring case, and a mode that matches none of them means
                // auto mode.
                if ("manufactureid".equalsIgnoreCase(lockedTo)) {
                    ManufacturerIDProvider manufacturerIdProvider = ManufacturerIDProvider.getInstace();
                    if (manufacturerIdProvider.isValid()) {
                        deviceId = manufacturerIdProvider.getID();
                    }
                    // if it cannot be obtained, then get Android ID
                    if (deviceId == null) {
                        deviceId = getAndroidId(iActivity);
                    }
                } else if ("imei".equalsIgnoreCase(lockedTo)) {
                    deviceId = getImei(iActivity);
                    // if it cannot be obtained, then get Android ID
                    if (deviceId == null) {
                        deviceId = getAndroidId(iActivity);
                    }
                } else if ("android.os.Build.SERIAL".equalsIgnoreCase(lockedTo)) {
                    // The Build.SERIAL, sdid, cid and device_id modes have no fallback, so a null
                    // result there ends in the exit below.
                    deviceId = Build.SERIAL;
                } else if ("sdid".equalsIgnoreCase(lockedTo)) {
                    deviceId = getSDID(true);
                } else if ("cid".equalsIgnoreCase(lockedTo)) {
                    deviceId = getSDID(false);
                } else if ("device_id".equalsIgnoreCase(lockedTo)) {
                    deviceId = iActivity.getDeviceId_2();
                } else if ("android_id".equalsIgnoreCase(lockedTo)) {
                    deviceId = getAndroidId(iActivity);
                } else {
                    /*
                     * Auto mode: take the first available licence id: IMEI, SD card id, Android id.
                     */
                    if (deviceId == null) {
                        deviceId = getImei(iActivity);
                    }
                    if (deviceId == null) {
                        deviceId = getSDID(true);
                    }
                    if (deviceId == null) {
                        deviceId = getAndroidId(iActivity);
                    }
                }

                // Without an id the engine is never started: the user is alerted and the
                // application exits.
                if (deviceId == null) {
                    Application.anApplication.alert(R.string.imei_error);
                    DebugLogger.D2(logname, "Not starting engine: neither IMEI nor AndroidId nor SD card id is available");
                    Application.exit(true);
                    return;
                }

                DebugLogger.D5(logname, "Device ID: " + deviceId);
                NNG.SetDeviceId(deviceId);

                if (iActivity != null)
                    iActivity.SetPlatformID();

                Application.saveCurrentLocale();

                DataInstaller.checkFactoryReset(iActivity);

                // The snapshot from runCycle is tested, but the live status is reset. A start
                // after STOPPED therefore begins from CREATED, which the wait loop below expects
                // to see left behind.
                if (current.status == NNG.NNG_ENGINE_STOPPED) {
                    DebugLogger.D3(logname, "Resetting current.status to NNG.NNG_ENGINE_CREATED");
                    mCurrent.status = NNG.NNG_ENGINE_CREATED;
                }

                Application.anApplication.registerInterfaces();
                ProgramPhases.getInstance();
                DebugLogger.D5(logname, "current.status = " + EngineStatusName(current.status));
                long start_time = SystemClock.elapsedRealtime();
                // start_time covers the whole start, including the wait loop below.
                boolean started = NNG.StartEngine();

                if (!started) {
                    DebugLogger.D1(logname, "Failed to start the navigation engine.", new RuntimeException("Failed to start the navigation engine."));
                }
                // The monitor is held only for each check, so EngineStatus can update the status
                // between polls, which are 100 ms apart. An interrupt abandons the wait.
                if (started) {
                    // Wait until the java side of the engine starts. We don't want resume and suspend
                    // to make its start unstable.
                    while (true) {
                        synchronized (this) {
                            if (!mCurrent.isChanging() && mCurrent.status != NNG.NNG_ENGINE_CREATED)
                                break;
                        }
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                long end_time = SystemClock.elapsedRealtime();

                /* Waiting for igo_start is finished */
                DebugLogger.D4(logname, "NNG.StartEngine " + (started ? "OK" : "problem") + ". Elapsed time: " + (end_time - start_time));

                iActivity = Application.getIgoActivity();
                if (iActivity != null) {
                    iActivity.hideLoadAnimation();
                }

                // Instead of trying to return any value from this function,
                // In case of fatal error (exit), it checks the current and wanted state,
                // and puts the engine into shutting down mode.

                synchronized (this) {
                    DebugLogger.D5(logname, "mCurrent.status = " + EngineStatusName(mCurrent.status));
                    // A status that is neither changing nor running after the wait means the
                    // engine stopped or never came up, and the application exits.
                    if (!mCurrent.isChanging() && !mCurrent.isRunning()) {
                        DebugLogger.D2(logname, "Engine start failed.");
                        Application.exit(true);
                    }
                }
            }
            else
            {
                DebugLogger.D2(logname, "Not starting engine as NNG not fully loaded");
                Application.exit(true);
            }
        }

        /**
         * Each stop callback runs once on the status thread, then the list is emptied. The
         * terminate flag ends run, which clears the static reference, so a later request creates a
         * new thread.
         */
        private void do_stopengine() {
            NNG.StopEngine();
            NNG.SetIntroEnded(false);
            Application.anApplication.unregisterInterfaces();

            for (final Runnable r : sEngineStoppedCallbacks) {
                r.run();
            }

            sEngineStoppedCallbacks.clear();

            DebugLogger.D3(logname, "NNG.StopEngine done");
            terminateThreadRequested = true;
        }

        private void do_suspendengine() {
            NNG.Suspend();
            DebugLogger.D4(logname, "NNG.Suspend done: freeMemory = " + (Application.freeMemory() >> 10) + " KB");
        }

        private void do_timechange() {
            NNG.SendTimeChangedEvent();
        }

        /**
         * Returns a snapshot taken under the monitor, for callers on other threads.
         */
        private synchronized Current getCurrent() {
            return mCurrent.copy();
        }

        /**
         * Caches the engine's answer for 5000 ms, with a recent true taking precedence. Example: a
         * true answer at 10000 ms is returned without asking the engine until 15000 ms.
         */
        private boolean isOnTheRoad(long now) {

            boolean ret;

            if (ontheroad_was_true_at + 5000L > now) {
                ret = true;
                DebugLogger.D5(logname, "ontheroad cached true");
            }
            else if (ontheroad_was_false_at + 5000L > now) {
                ret = false;
                DebugLogger.D5(logname, "ontheroad cached false");
            }
            else {
                ret = NNG.isOnTheRoad();
                if (ret)
                    ontheroad_was_true_at = now;
                else
                    ontheroad_was_false_at = now;
            }

            return ret;
        }

        /**
         * DO_RUNCYCLE and DO_SATSCHANGED_GPS return early and are not logged; unknown codes log a
         * placeholder name.
         */
        private static void loggingStatus(int todo) {
            String todoName = "todoName: <update this table>";
            switch (todo) {
                case DO_LOWMEMORY:
                    todoName = "DO_LOWMEMORY";
                    break;
                case DO_STARTENGINE:
                    todoName = "DO_STARTENGINE";
                    break;
                case DO_STOPENGINE:
                    todoName = "DO_STOPENGINE";
                    break;
                case DO_RESUMEENGINE:
                    todoName = "DO_RESUMEENGINE";
                    break;
                case DO_SUSPENDENGINE:
                    todoName = "DO_SUSPENDENGINE";
                    break;
                case DO_SLEEP:
                    todoName = "DO_SLEEP";
                    break;
                case DO_ENGINESTATUS_TIMEOUT:
                    todoName = "DO_ENGINESTATUS_TIMEOUT";
                    break;
                case DO_SETLOCATIONLISTENER:
                    todoName = "DO_SETLOCATIONLISTENER";
                    break;
                case DO_RUNCYCLE:
                    return;
                case DO_GPSSTATUS:
                    todoName = "DO_GPSSTATUS";
                    break;
                case DO_ASSUME_GPS_CONNECTED:
                    todoName = "DO_ASSUME_GPS_CONNECTED";
                    break;
                case DO_LOCCHANGED_NETWORK:
                    todoName = "DO_LOCCHANGED_NETWORK";
                    break;
                case DO_LOCCHANGED_GPS:
                    todoName = "DO_LOCCHANGED_GPS";
                    break;
                case DO_ORIENTATIONCHANGED:
                    todoName = "DO_ORIENTATIONCHANGED";
                    break;
                case DO_TIMECHANGE:
                    todoName = "DO_TIMECHANGE";
                    break;
                case DO_CALLNNG:
                    todoName = "DO_CALLNNG";
                    break;
                case DO_GARBAGECOLLECT:
                    todoName = "DO_GARBAGECOLLECT";
                    break;
                case DO_ANDROIDGO:
                    todoName = "DO_ANDROIDGO";
                    break;
                case DO_INTERRUPTED:
                    todoName = "DO_INTERRUPTED";
                    break;
                case DO_POLL_GPS_ENABLED:
                    todoName = "DO_POLL_GPS_ENABLED";
                    break;
                case DO_SATSCHANGED_GPS:
                    return;

            }
            DebugLogger.D5(logname, "todo: " + todoName);
        }

        /**
         * The caller must hold this object's monitor, because notify requires it. Every
         * synchronized request method ends with this call, and the static wrapper takes the
         * monitor first.
         */
        private void notifyStatusThread() {
            notified = true;
            notify();
        }

        /**
         * Drops from the head every event whose sequence number is at or below the last one sent,
         * stopping at the first newer event. Example: queue [4,5,6] with marker 5 leaves [6].
         */
        private void remove_stale_nmea() {
            while (!mWanted.nmeaQueue.isEmpty()) {
                NmeaEvent nmea_event = mWanted.nmeaQueue.element();
                if (nmea_event.received <= nmeaReceived_processed_at) {
                    mWanted.nmeaQueue.remove();
                }
                else {
                    break;
                }
            }
        }

        /**
         * Called from the constructor and, under the monitor, when the engine restarts, is
         * created, destroyed or stopped. Each requested stamp is made equal to its processed
         * marker, so nothing counts as pending; queued NMEA is dropped and the sequence restarts
         * at 0. now - 1 is below any stamp a later onLocationChanged or onSatellitesChanged can
         * record, so the next update always differs.
         */
        private void resetGpsStatusVariables() {
            DebugLogger.D5(logname, "resetGpsStatusVariables");
            long now = SystemClock.elapsedRealtime();

            mCurrent.gpsStatus = GPS_DISCONNECTED;
            mWanted.gpsStatus = GPS_DISCONNECTED;
            satsChanged_processed_at = now - 1;
            locChanged_processed_at = now - 1; // because nothing was processed at all
            nmeaReceived_processed_at = 0;
            // Example: with a timeout T this gives (now - T - 1) + T = now - 1, which passes the
            // at-or-before-now test in do_locchanged_network at once.
            locChanged_valid_processed_at = now - Config.network_jelre_fanyalodunk_timeout - 1l; // Network position is allowed to process right after engine start
            first_position_processed = false;
            mWanted.loc_requested_at = locChanged_processed_at;
            mWanted.nmea_requested_at = nmeaReceived_processed_at;
            mWanted.nmeaQueue.clear();
            mWanted.sats_requested_at = satsChanged_processed_at;
        }

        /**
         * One loop iteration; it returns false only for DO_INTERRUPTED. The decision, any sleep,
         * the bookkeeping and the snapshots happen under the monitor. The chosen engine action
         * then runs on the snapshots with the monitor released, so request methods are not blocked
         * by engine calls.
         */
        private boolean runCycle() {
            IMapView v = Application.getMapView();
            long now = SystemClock.elapsedRealtime();

            Runnable query;
            int todo;
            Current current;
            int gpsStatus;
            Wanted wanted;

            // Computed before taking the monitor because both call into other components; mCurrent
            // is read here without the lock.
            mWanted.prechecked_androidgo = mCurrent.isRunning() && NNG.IsIntroEnded() && AndroidGo.getInstance().hasActionsToProcess();
            mWanted.prechecked_resumedStatus = ResumeHandler.INSTANCE.getState();

            synchronized (this) {
                // Captured before updateStatus overwrites mCurrent.gpsStatus, so the DO_GPSSTATUS
                // log can show the old and new states.
                gpsStatus = mCurrent.gpsStatus;
                checkAbnormalStatus();
                query = wantCallNNG.peek();  // wantCallNNG queue purged when the engine restarts
                todo = checkStatus(query, now, v);
                todo = checkSleep(todo);
                // After a sleep this cycle performs no action; the next cycle evaluates whatever
                // arrived meanwhile.
                if (todo == DO_SLEEP) {
                    do_sleep();
                    todo = DO_RUNCYCLE;
                }
                // Flags are consumed here, before the action runs. A request that arrives during
                // the action is recorded anew and handled on a later cycle instead of being lost.
                updateStatus(todo);
                // copy() is a shallow clone: the copy shares statusQueue and loc with mWanted, so
                // only the scalar fields and the nmeaQueue it copies are a snapshot.
                wanted = mWanted.copy();
                current = mCurrent.copy();
            }

            loggingStatus(todo);
            switch (todo) {
                case DO_RUNCYCLE:
                    break;
                // The target comes from the android/on_low_memory setting, defaulting to 12000000
                // bytes; updateStatus has already cleared lowMemory.
                case DO_LOWMEMORY: {
                    int fm = Application.freeMemory();
                    int wanted_memory = Config.getInt("android", "on_low_memory", 12000000);
                    DebugLogger.D4(logname, "onLowMemory started: freeMemory = " + (fm >> 10) + " KB wanted = " + (wanted_memory >> 10) + " KB");
                    NNG.SetJavaFreeMemory(fm);
                    NNG.garbageCollect(wanted_memory, true);
                    DebugLogger.D4(logname, "onLowMemory finished: freeMemory = " + (Application.freeMemory() >> 10) + " KB");
                    break;
                }
                case DO_STARTENGINE:
                    do_startengine(current);
                    break;
                case DO_STOPENGINE:
                    do_stopengine();
                    break;
                case DO_RESUMEENGINE:
                    do_resumeengine(now);
                    break;
                case DO_SUSPENDENGINE:
                    do_suspendengine();
                    break;
                case DO_TIMECHANGE:
                    do_timechange();
                    break;
                case DO_SETLOCATIONLISTENER:
                    do_setlocationlistener(wanted);
                    break;
                case DO_GPSSTATUS:
                    DebugLogger.D5(logname, "do_gpsstatus: " + gpsStatusText(gpsStatus) + " -> " + gpsStatusText(wanted.gpsStatus));
                    do_gpsstatus(wanted);
                    break;
                case DO_SATSCHANGED_GPS:
                    do_satschanged_gps(wanted);
                    break;
                case DO_ASSUME_GPS_CONNECTED:
                    do_assume_gps_connected(wanted);
                    break;
                case DO_LOCCHANGED_NETWORK:
                    do_locchanged_network(wanted, now);
                    break;
                case DO_LOCCHANGED_GPS:
                    do_locchanged_gps(wanted, now);
                    break;
                case DO_ORIENTATIONCHANGED:
                    do_orientationchanged(wanted, v);
                    break;
                case DO_POLL_GPS_ENABLED:
                    // GPS state is refreshed in updateStatus
                    break;
                // query is the head peeked under the lock; updateStatus has already removed it
                // from wantCallNNG.
                case DO_CALLNNG:
                    query.run();
                    break;
                case DO_GARBAGECOLLECT:
                    do_garbagecollect(now);
                    break;
                case DO_ANDROIDGO:
                    AndroidGo.getInstance().process();
                    break;
                // false makes run leave its loop.
                case DO_INTERRUPTED:
                    return false;
            }
            return true;
        }

        /**
         * Writes fixed slots of NNG.intParams. Slot 2 gets the same startengine_timeout setting
         * the status timeout uses, slot 1 gets a cache size defaulting to 20000000, and slots 4 to
         * 7 get the two pairs of screen sizes.
         */
        private void setStartEngineIntParams(IgoActivity iActivity) {
            Application.ScreenSizes sizes = Application.anApplication.getScreenSizes();
            NNG.intParams[ 2] = Config.getInt("debug", "startengine_timeout", 120000);
			NNG.intParams[ 1] = Config.getInt("debug", "cache_size", 20000000);
            NNG.intParams[ 4] = sizes.mSize_x;
            NNG.intParams[ 5] = sizes.mSize_y;
            NNG.intParams[ 6] = sizes.mSize_x2;
            NNG.intParams[ 7] = sizes.mSize_y2;
        }

        /**
         * Locked bookkeeping for the chosen action, done before the action runs. A timeout forces
         * the status back to CREATED through EngineStatus, which re-enters the monitor already
         * held, resets the GPS variables and drops services.
         */
        private void updateStatus(int todo) {
            switch (todo) {
                case DO_ENGINESTATUS_TIMEOUT:
                    DebugLogger.D2(logname, EngineStatusName(mCurrent.status) + " TIMEOUT");
                    EngineStatus(NNG.NNG_ENGINE_CREATED);
                    break;
                case DO_LOWMEMORY:
                    mWanted.lowMemory = false;
                    break;
                case DO_GPSSTATUS:
                    mCurrent.gpsStatus = mWanted.gpsStatus;
                    break;
                case DO_ASSUME_GPS_CONNECTED:
                    mWanted.gpsStatus = GPS_CONNECTED;
                    break;
                case DO_LOCCHANGED_GPS:
                    remove_stale_nmea();
                    break;
                case DO_TIMECHANGE:
                    mWanted.timeChange = false;
                    break;
                case DO_CALLNNG:
                    wantCallNNG.poll();
                    break;
                case DO_POLL_GPS_ENABLED:
                case DO_STARTENGINE:
                case DO_RESUMEENGINE:
                    update_denied();
                    break;
            }
        }

        /**
         * Treated as denied only when both listener implementations report denial. Leaving denial
         * sets GPS_ENABLED, which the next DO_GPSSTATUS turns into a GpsEnabled call and a
         * CONNECTED state. Example: with DENIED wanted and GPS allowed again, the next poll, start
         * or resume sets ENABLED.
         */
        private void update_denied() {
            boolean is_denied = LocationListenerImpl.isGpsDenied() && NmeaListenerImpl.isGpsDenied();
            DebugLogger.D5(logname, "update_denied: isGpsDenied = " + is_denied + ", ui_gpsListener = " + mWanted.ui_gpsListener +
                    ", gpsStatus = " + mCurrent.gpsStatus + ", mWanted.gpsListener = " + mWanted.gpsListener);
            if (is_denied) {
                DebugLogger.D5(logname, "user had turned GPS off, while iGO was suspended");
                mWanted.gpsStatus = GPS_DENIED;
            } else {
                if (mWanted.gpsStatus == GPS_DENIED) {
                    DebugLogger.D5(logname, "user had turned GPS on, while iGO was suspended");
                    mWanted.gpsStatus = GPS_ENABLED;
                }
            }
        }

        /**
         * Status report from the engine. Focus changes reported during a start, restart, stop or
         * main-loop transition are ignored, though the thread is still woken; for example,
         * SET_FOCUS arriving while STARTING leaves the status at STARTING. An accepted status
         * updates mCurrent and, depending on the value, resets GPS bookkeeping, runs start hooks,
         * drops services or exits, then notifies the monitor.
         */
        public synchronized void EngineStatus(int status) {
            int prev_status = mCurrent.status;
            boolean was_changing = mCurrent.isChanging();

            switch (status)
            {
                case NNG.NNG_ENGINE_SET_FOCUS:
                case NNG.NNG_ENGINE_LOSING_FOCUS :
                case NNG.NNG_ENGINE_LOST_FOCUS :
                case NNG.NNG_ENGINE_SETTING_FOCUS :
                {
                    switch (prev_status)
                    {
                        case NNG.NNG_ENGINE_STARTING:
                        case NNG.NNG_ENGINE_RESTARTING:
                        case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP:
                        case NNG.NNG_ENGINE_STOPPING:
                        case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP : {
                            DebugLogger.D4(logname, "EngineStatus: " + EngineStatusName(prev_status) + " -> " + EngineStatusName(status) + " suppressed");
                            notifyStatusThread();
                            return;
                        }
                    }
                }
            }

            DebugLogger.D4(logname, "EngineStatus: " + EngineStatusName(prev_status) + " -> " + EngineStatusName(status));
            mCurrent.status = status;
            // The engine-side listener wish follows the status on every accepted report.
            mWanted.gpsListener = mCurrent.isRunning() || mCurrent.isChanging();
            // mCurrent.isChanging is needed because the engine becomes isRunning true only when it enters its main loop.
            if (mCurrent.isChanging() && !was_changing)
                status_changing_started_at = SystemClock.elapsedRealtime();

            // These statuses reset all GPS bookkeeping, so positions and NMEA queued for the
            // previous engine state are discarded.
            switch (status) {
                case NNG.NNG_ENGINE_RESTARTING:
                    resetGpsStatusVariables();
                    break;
                case NNG.NNG_ENGINE_CREATED:
                case NNG.NNG_ENGINE_DESTROYED:
                case NNG.NNG_ENGINE_STOPPED:
                    resetGpsStatusVariables();
                    break;
            }

            // On every STARTED, the denial state is refreshed, each post-start hook runs while the
            // monitor is held, and the activity releases its fixed orientation.
            if (status == NNG.NNG_ENGINE_STARTED)
            {
                update_denied();

                DebugLogger.D5(logname, "Starting postStartEngineHooks...");

                for (Runnable action : postStartEngineHooks)
                    action.run();

                Application.anApplication.runActivityCommand(new Application.IActivityCommand() {
                    @Override
                    public void run(IgoActivity iActivity) {
                        iActivity.releaseFixedOrientation();
                    }
                });

            }

            // A restart locks the activity's orientation and forgets the delivered one, so the
            // orientation is sent again after the restart.
            if (status == NNG.NNG_ENGINE_RESTARTING) {
                Application.anApplication.runActivityCommand(new Application.IActivityCommand() {
                    @Override
                    public void run(IgoActivity iActivity) {
                        iActivity.lockCurrentOrientation();
                    }
                });
                orientation_current = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }

            // Creation, destruction and every status on the way to or at shutdown drop the
            // application's services.
            switch (status) {
                case NNG.NNG_ENGINE_CREATED:
                case NNG.NNG_ENGINE_DESTROYED:
                case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
                case NNG.NNG_ENGINE_STOPPED:
                case NNG.NNG_ENGINE_STOPPING:
                    Application.dropServices(true);
                    break;
            }

            // A restart begins a new generation: engineIndex moves on and queued calls for the old
            // engine are discarded. STOPPED exits the application.
            switch (status) {
                case NNG.NNG_ENGINE_RESTARTING:
                    engineIndex++;
                    DebugLogger.D5(logname, "#wantCallNNG = " + wantCallNNG.size());
                    wantCallNNG.clear();
                    break;
                case NNG.NNG_ENGINE_STOPPED:
                    Application.exit(true);
                    break;
            }

            notifyStatusThread();
        }

        /**
         * Queries tagged with an outdated engine index are logged and dropped; the thread is woken
         * either way.
         */
        public synchronized void callNNG(Runnable query, int wanted_index) {
            if (wanted_index == engineIndex)
                wantCallNNG.add(query);
            else
                DebugLogger.D5(logname, "callNNG: dropped rotten callback " + wanted_index + " vs. " + engineIndex);
            notifyStatusThread();
        }

        /**
         * Reads the status without the monitor; the static isEngineRunning uses a locked snapshot
         * instead.
         */
        public boolean isEngineRunning() {
            return mCurrent.isRunning();
        }

        /**
         * @return true if engine status is between NNG_ENGINE_CREATED and NNG_ENGINE_ALMOST_STARTED (both inclusive)
         */
        public boolean isEngineStarting() {
            return mCurrent.isStarting();
        }

        /**
         * Shutting down means stopping, or already STOPPED or DESTROYED.
         */
        public boolean isShuttingDown() {
            return isStopping() ||
                   mCurrent.status == NNG.NNG_ENGINE_STOPPED ||
                   mCurrent.status == NNG.NNG_ENGINE_DESTROYED;
        }

        /**
         * Relies on the numeric order of the NNG status constants: any value strictly between
         * STARTED and STOPPED counts as stopping. The status is read without the monitor.
         */
        public boolean isStopping() {
            return mCurrent.status > NNG.NNG_ENGINE_STARTED && mCurrent.status < NNG.NNG_ENGINE_STOPPED;

        }


        /**
         * Only the latest location is kept; one that arrives before the previous was handled
         * replaces it.
         */
        public synchronized void onLocationChanged(Location loc) {
            mWanted.loc_requested_at = SystemClock.elapsedRealtime();
            mWanted.loc = loc;
            notifyStatusThread();
        }

        public synchronized void onLowMemory() {
            mWanted.lowMemory = true;
            notifyStatusThread();
        }

        /**
         * Pre-increment: after a reset the first sentence gets 1, which is greater than the
         * processed marker 0, so it counts as pending. Every sentence is queued and sent one per
         * cycle in order.
         */
        public synchronized void onNmeaReceived(long timestamp, String sentence) {
            mWanted.nmeaQueue.add(new NmeaEvent(++mWanted.nmea_requested_at, timestamp, sentence));
            notifyStatusThread();
        }

        /**
         * Only a time is recorded; the satellite data itself is not passed through here.
         */
        public synchronized void onSatellitesChanged() {
            mWanted.sats_requested_at = SystemClock.elapsedRealtime();
            notifyStatusThread();
        }


        public synchronized void requestTimeChange() {
            mWanted.timeChange = true;
            notifyStatusThread();
        }

        /**
         * The finally block runs however the loop ends. It quits the handler thread, clears the
         * static reference so the next static call builds a new thread, and releases waitForWait
         * callers.
         */
        @Override
        public void run() {
            try {
                while (!terminateThreadRequested) {
                    if (!runCycle()) {
                        break;
                    }
                }
            } finally {
                mHandlerThread.quit();
                setStatusThread(null);
                DebugLogger.D4(logname, "Status thread stopped.");
                terminateThreadRequested = false;

                synchronized (sleepEvent) {
                    sleepEvent[0] = true;
                    sleepEvent.notifyAll();
                }
            }
        }

        /**
         * Runs the task inline when already on the handler thread; otherwise posts it to that
         * thread's queue to run later.
         */
        public void runOnHandlerThread (final Runnable r) {
            if (Thread.currentThread() == mHandlerThread) {
                r.run();
            }
            else {
                mHandler.post(r);
            }
        }

        public synchronized void setGpsListener(boolean toOn) {
            mWanted.gpsListener = toOn;
            notifyStatusThread();
        }

        /**
         * Turning GPS on while both implementations report denial leaves ui_gpsListener unchanged.
         * Instead it sets current to CONNECTED and wanted to DENIED, so the next cycle's
         * DO_GPSSTATUS reports GpsDenied to the engine.
         */
        synchronized void uiWantGpsListener(boolean toOn) {
            DebugLogger.D5(logname, "uiWantGpsListener(" + toOn + ")");

            if (toOn && LocationListenerImpl.isGpsDenied() && NmeaListenerImpl.isGpsDenied()) {
                mCurrent.gpsStatus = GPS_CONNECTED;
                mWanted.gpsStatus = GPS_DENIED;
            } else {
                mWanted.ui_gpsListener = toOn;
            }
            notifyStatusThread();
        }

        /**
         * Blocks until the status thread next starts a do_sleep or finishes. A timeout of zero or
         * less waits without limit. A positive timeout does a single timed wait and returns
         * whether or not the flag was set. An interrupt returns at once.
         */
        public void waitForWait(long timeout)
        {
            synchronized (sleepEvent)
            {
                sleepEvent[0] = false;
                while (!sleepEvent[0])
                {
                    try
                    {
                        DebugLogger.D5(logname, "waitForWait begin");
                        if (timeout <= 0)
                            sleepEvent.wait();
                        else
                        {
                            sleepEvent.wait(timeout);
                            break;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                DebugLogger.D5(logname, "waitForWait end");
            }
        }

        /**
         * Wishes queue in order and checkStatus takes one per cycle.
         */
        public synchronized void want(int status) {
            DebugLogger.D5(logname, "wantedStatus: " + EngineStatusName(status));
            mWanted.statusQueue.add(status);
            notifyStatusThread();
        }

        /**
         * Only the wanted value changes; a running engine is told on a later cycle through
         * DO_GPSSTATUS.
         */
        public synchronized void wantGpsStatus(int gpsStatus) {
            mWanted.gpsStatus = gpsStatus;
            notifyStatusThread();
        }

        public synchronized void wantOrientation(int orientation) {
            mWanted.orientation = orientation;
            notifyStatusThread();
        }

    }

    /**
     * Builds a short id from a CID string of at least 26 characters: its first two characters
     * followed by characters 18 to 25, ten characters in all. Shorter or null input gives null.
     */
    private static String CID2SDId(String s) {
        if (s != null && s.length() >= 26) {
            return s.substring(0, 2) + s.substring(18, 26);
        }
        return null;
    }

    public static void EngineStatus(int status) {
        getStatusThread().EngineStatus(status);
    }

    public static String EngineStatusName(int status) {
        return StatusThread.EngineStatusName(status);
    }

    /**
     * Reads the volatile wanted orientation without locking; calling it creates the status thread
     * if none exists.
     */
    public static int GetOrientation() {
        return getStatusThread().mWanted.orientation;
    }

    /**
     * Keys go straight to the engine on the caller's thread and are ignored until it is fully
     * loaded; the status thread is woken afterwards.
     */
    public static void Key(int code, KeyState state) {
        if (Application.NNG_FullyLoaded)
        {
            if (state == KeyState.DOWN) {
                NNG.KeyDown(code);
            } else {
                NNG.KeyUp(code);
            }
            notifyStatusThread();
        }
    }

    private static void OrientationChanged(int orientation) {
        getStatusThread().wantOrientation(orientation);
    }

    public static void RemoveForwardedNmeaListener (IForwardedNmeaListener listener) {
        forwardedNmeaListeners.remove(listener);
    }

    /**
     * Touches are forwarded directly on the caller's thread, without waking the status thread.
     */
    public static void SendTouch(int pointerIndex, TouchAction touchAction, int x, int y, long when) {
        if (Application.NNG_FullyLoaded)
            NNG.SendTouch(pointerIndex, touchAction.actionCode, x, y, when);
    }

    public static void callNNG(Runnable query, int wanted_index) {
        getStatusThread().callNNG(query, wanted_index);
    }

    /**
     * Uses the activity as context when there is one, otherwise the application. A value equal to
     * NOT_UNIQUE_22_AID, compared in upper case, is returned as null.
     */
    private static String getAndroidId(IgoActivity iActivity) {
        String androidId;
        Context cont = (iActivity != null) ? iActivity : Application.anApplication;
        androidId = Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId != null && NOT_UNIQUE_22_AID.equals(androidId.toUpperCase(Locale.US))) {
            androidId = null;
        }

        DebugLogger.D3(logname, "androidId: " + ((androidId == null) ? "null" : androidId));
        return androidId;
    }

    /**
     * Joins with commas every identifier that can be found, in the order IMEI, Android ID, SD card
     * ids, manufacturer id; finding none gives an empty string. Example: no IMEI, Android ID a and
     * SD list c give "a,c". The IMEI lookup can block for several seconds while it retries.
     */
    public static String getDeviceIDs() {
        StringBuilder ids = new StringBuilder();
        String delimiter = "";

        IgoActivity iActivity = Application.getIgoActivity();
        String imei = getImei(iActivity);
        if (imei != null) {
            ids.append("" + imei);
            delimiter = ",";
        }

        String androidId = getAndroidId(iActivity);
        if (androidId != null) {
            ids.append(delimiter + androidId);
            delimiter = ",";
        }

        String sdcardId = getSDID(true);
        if (sdcardId != null) {
            ids.append(delimiter + sdcardId);
            delimiter = ",";
        }

        ManufacturerIDProvider manufacturerIdProvider = ManufacturerIDProvider.getInstace();
        if (manufacturerIdProvider.isValid()) {
            ids.append(delimiter + manufacturerIdProvider.getID());
        }

        String result = ids.toString();
        DebugLogger.D2(logname, "Device ids: " + (result.length() == 0 ? "null" : result));
        return result;
    }

    public static int getEngineIndex() {
        return engineIndex;
    }

    public static String getEngineStatusName() {
        return StatusThread.EngineStatusName(getStatusThread().getCurrent().status);
    }

    /**
     * Queries the IMEI only when no hardcoded lock is set or the lock is "imei"; otherwise it
     * returns null. It tries up to getdeviceid_trycount times (default 5), sleeping 1000 ms after
     * each miss, so five misses take about five seconds, and it shows one toast on the first miss.
     * With getdeviceid_gemini set, the multi-SIM method is called for slot 0 through reflection. A
     * value starting with seven zeros is treated as missing.
     */
    private static String getImei(IgoActivity iActivity)
    {
        String imei = null;

        if ( Config.licence_lock_hardcoded_to == null || Config.licence_lock_hardcoded_to.isEmpty() || Config.licence_lock_hardcoded_to.equals("0") || Config.licence_lock_hardcoded_to.equals("imei"))
        {
            TelephonyManager tm = (TelephonyManager) Application.anApplication.getSystemService(Application.TELEPHONY_SERVICE);
            // Try multiple times until we get the id successfully
            int trycount = Config.getInt("android", "getdeviceid_trycount", 5);
            Method m_multiSim = null;
            if (Config.getdeviceid_gemini) {
                try {
                    m_multiSim = tm.getClass().getMethod("getDeviceIdGemini", new Class[]{int.class});
                } catch (NoSuchMethodException e) {
                    DebugLogger.D1(logname, "no getDeviceIdGemini method", e);
                }
            }
            boolean toastIsPresented = false;
            for (int i = 0; i < trycount; ++i) {
                if (m_multiSim != null) {
                    try {
                        imei = (String) m_multiSim.invoke(tm, 0);
                        DebugLogger.D5(logname, "getDeviceIdGemini(0) = " + (imei == null ? "null" : imei));
                    } catch (Exception e) {
                        DebugLogger.D1(logname, "getDeviceIdGemini() invoke exception", e);
                    }
                } else {
                    imei = tm.getDeviceId();
                    DebugLogger.D5(logname, "getDeviceId() = " + (imei == null ? "null" : imei));
                }
                if (imei != null) {
                    imei = imei.trim();
                    break;
                } else {
                    DebugLogger.D2(logname, "do_startengine: Retrying getDeviceId");
                    if (!toastIsPresented && iActivity != null) {
                        showToast(iActivity);
                        toastIsPresented = true;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if ((imei != null) && (imei.startsWith("0000000"))) {
                imei = null;
            }
            DebugLogger.D3(logname, "imei: " + ((imei == null) ? "null" : "\"" + imei + "\""));
        }
        else
            DebugLogger.D3(logname, "imei: null, licence_lock_hardcoded_to: " + Config.licence_lock_hardcoded_to);
        return imei;
    }

    /**
     * Joins with commas every CID reported by Mount.getCIDs(true). When id is true, each CID is
     * followed by its short id if one can be derived. Example: CIDs c1 and c2 with short ids s1
     * and s2 give "c1,s1,c2,s2"; no CIDs gives null.
     */
    private static String getSDID(boolean id)
    {
        Set<String> cids = Mount.getCIDs(true);
        boolean first = true;
        StringBuilder list = new StringBuilder();
        for (String s : cids) {
            if (first) {
                first = false;
            } else {
                list.append(",");
            }
            list.append(s);
            if (id) {
                String sdId = CID2SDId(s);
                if (sdId != null) {
                    list.append(",");
                    list.append(sdId);
                }
            }
        }
        String ret = list.toString();
        DebugLogger.D3(logname, "SD ID list: " + (ret.length() == 0 ? "null" : ret));
        return ret.length() == 0 ? null : ret;
    }

    /**
     * Synchronized on the class so only one thread is created. The new thread is notified right
     * after start, which sets its notified flag so its first do_sleep returns at once.
     */
    public synchronized static StatusThread getStatusThread() {
        if (statusThread == null) {
            DebugLogger.D4(logname, "Creating status thread");
            statusThread = new StatusThread();
            statusThread.start();

            synchronized (statusThread) {
                statusThread.notifyStatusThread();
            }
        }
        return statusThread;
    }

    private static String gpsStatusText(int gpsStatus) {
        switch (gpsStatus) {
            case GPS_DISCONNECTED:
                return "GPS_DISCONNECTED";
            case GPS_CONNECTED:
                return "GPS_CONNECTED";
            case GPS_LOST:
                return "GPS_LOST";
            case GPS_DENIED:
                return "GPS_DENIED";
            case GPS_ENABLED:
                return "GPS_ENABLED";
        }
        return "" + gpsStatus;
    }

    /**
     * Uses tryGetStatusThread so that a query never creates the thread; no thread means not
     * running.
     */
    public static boolean isEngineRunning() {
        StatusThread s = ServerRunner.tryGetStatusThread();
        return s != null && s.getCurrent().isRunning();
    }

    /**
     * Like isEngineRunning, a missing thread gives false without creating one.
     */
    public static boolean isEngineStarting() {
        StatusThread s = ServerRunner.tryGetStatusThread();

        return s != null && s.getCurrent().isStarting();
    }

    /**
     * Having no thread at all counts as stopping.
     */
    public static boolean isEngineStopping() {
        StatusThread s = statusThread;
        return (s == null || s.isShuttingDown());
    }

    /**
     * Takes the monitor that the instance notifyStatusThread requires, creating the thread if
     * needed.
     */
    public static void notifyStatusThread() {
        StatusThread s = ServerRunner.getStatusThread();
        synchronized (s) {
            s.notifyStatusThread();
        }
    }

    public static void onLocationChanged(Location loc) {
        getStatusThread().onLocationChanged(loc);
    }

    public static void onLowMemory() {
        getStatusThread().onLowMemory();
    }

    public static void onNmeaReceived(long timestamp, String nmeaSentence) {
        getStatusThread().onNmeaReceived(timestamp, nmeaSentence);
    }

    public static void onSatellitesChanged() {
        getStatusThread().onSatellitesChanged();
    }

    public static void requestTimeChange() {
        getStatusThread().requestTimeChange();
    }

    /**
     * A SET_FOCUS wish: checkStatus resumes a running engine or starts a stopped one.
     */
    public static void resumeServer() {
        getStatusThread().want(NNG.NNG_ENGINE_SET_FOCUS);
    }

    public static void runOnHandlerThread(final Runnable r) {
        getStatusThread().runOnHandlerThread(r);
    }

    public static void setGpsListener(boolean toOn) {
        getStatusThread().setGpsListener(toOn);
    }

    /**
     * The engine value is stored as the wanted orientation and delivered later by
     * DO_ORIENTATIONCHANGED.
     */
    public static void setOrientation(int orientation) {
        DebugLogger.D5(logname, "setOrientation: " + orientation);
        // engine orientation: 1 for landscape, 0 otherwise
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                OrientationChanged(1);
                break;
            default:
                OrientationChanged(0);
                break;
        }
    }

    private static synchronized void setStatusThread(StatusThread statusThread) {
        ServerRunner.statusThread = statusThread;
    }

    /**
     * Posts the toast to the activity's UI thread, because the caller may be any thread.
     */
    private static void showToast(final IgoActivity iActivity) {
        iActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(iActivity, R.string.querying_device_id, Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * A STARTED wish: it starts a stopped engine or resumes a running one.
     */
    public static void startServer() {
        DebugLogger.D4(logname, "startServer");

        getStatusThread().want(NNG.NNG_ENGINE_STARTED);
    }

    /**
     * Runs on its own thread. It reloads the configuration before and after waiting for the media
     * scan, and starts the engine only when the SD card check passes. If asked, it then waits up
     * to 30000 ms for the status thread to reach a sleep, and suspends the engine if no activity
     * is shown by then.
     */
    public static void startServerAfterMediaScan(final boolean wantToDieIfPossible) {
        new Thread("ServerRunner.startServerAfterMediaScan") {
            public void run() {
                Config.reload(Config.RELOAD_BEFORE_MEDIA_SCANNING);
                Application.waitMediaScanning();
                Config.reload(Config.RELOAD_AFTER_MEDIA_SCANNING);
                if (Application.checkForSDCard(false)) {
                    ServerRunner.startServer();

                    if (wantToDieIfPossible) {
                        ServerRunner.waitForWait(30000);
                        if (Application.getIgoActivity() == null) {
                            DebugLogger.D4(logname, "We are still in background: calling suspendServer");
                            suspendServer();
                        }
                    }
                }
            }
        }.start();
    }

    public static void stopServer() {
        DebugLogger.D4(logname, "stopServer");
        getStatusThread().want(NNG.NNG_ENGINE_STOPPED);
    }

    /**
     * A LOST_FOCUS wish: it suspends a running engine and is discarded otherwise.
     */
    public static void suspendServer() {
        getStatusThread().want(NNG.NNG_ENGINE_LOST_FOCUS);
    }

    /**
     * Never creates the thread and may return null.
     */
    public static StatusThread tryGetStatusThread() {
        return statusThread;
    }

    public static void uiWantGpsListener(boolean toOn) {
        DebugLogger.D5(logname, "uiWantGpsListener: " + toOn);

        getStatusThread().uiWantGpsListener(toOn);
    }

    /**
     * Blocks while the engine is stopping, rechecking every 10 ms. Each wait releases the monitor
     * so EngineStatus can move the status on. An interrupt ends the wait early.
     */
    public static void waitForClosingIgo() {
        StatusThread s = tryGetStatusThread();
        if (s != null && s.isStopping()) {
            try {
                synchronized (s) {
                    while (s.isStopping()) {
                        s.wait(10);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at once when no thread exists and the target is STOPPED or DESTROYED. Otherwise
     * it polls every 10 ms for the thread to appear, then waits on its monitor until the status
     * matches or the deadline passes, returning false on timeout. A timeout of zero or less means
     * no limit.
     */
    public static boolean waitForEngineStatus(int status, long timeout)
            throws InterruptedException {
        StatusThread status_thread = tryGetStatusThread();
        if (status_thread == null && (status == NNG.NNG_ENGINE_STOPPED || status == NNG.NNG_ENGINE_DESTROYED)) {
            return true;
        }
        // Example: a 5000 ms timeout requested at 1000 ms gives a deadline of 6000 ms.
        long end_time = timeout <= 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + timeout;
        if (status_thread == null) {
            DebugLogger.D4(logname, "Waiting for status thread to be created");
            while (status_thread == null) {
                Thread.sleep(10);
                if (end_time < SystemClock.elapsedRealtime()) {
                    return false;
                }
                status_thread = tryGetStatusThread();
            }
            DebugLogger.D4(logname, "Status thread to be created");
        }
        if (status_thread.mCurrent.status != status) {
            DebugLogger.D4(logname, "Waiting to reach status: " + EngineStatusName(status));
            synchronized (status_thread) {
                while (true) {
                    if (status_thread.mCurrent.status == status) {
                        break;
                    }
                    // With no limit, end_time is Long.MAX_VALUE; at or past the deadline the
                    // wait is 1 ms, as wait(0) would not end and a negative one throws.
                    status_thread.wait(Math.max(1, end_time - SystemClock.elapsedRealtime()));
                    if (status_thread.mCurrent.status == status) {
                        break;
                    }
                    if (end_time < SystemClock.elapsedRealtime()) {
                        return false;
                    }
                }
            }
            DebugLogger.D4(logname, "Status reached: " + EngineStatusName(status));
        }
        return true;
    }

    public static void waitForWait(long timeout) {
        getStatusThread().waitForWait(timeout);
    }

    public static void wantGpsStatus(int gpsStatus) {
        DebugLogger.D5(logname, "wantGpsStatus(" + gpsStatusText(gpsStatus) + ") called");
        getStatusThread().wantGpsStatus(gpsStatus);
    }

    public enum KeyState {
        DOWN,
        UP;
    }

    /**
     * Each constant carries the code that SendTouch passes to the engine.
     */
    public enum TouchAction {
        ACTION_DOWN(4),
        ACTION_MOVE(3),
        ACTION_UP(5),
        ACTION_CANCEL(9);

        public final int actionCode;

        private TouchAction(int actionCode) {
            this.actionCode = actionCode;
        }
    }
}
