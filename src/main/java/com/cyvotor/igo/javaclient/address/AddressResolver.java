/*
 * Turns requests to show an address or a position into deferred calls into the navigation core.
 * Each public entry point checks its input, picks one of four Runnable commands and passes it to
 * scheduleCommand, which wraps it in a TimerTask and runs it DELAY milliseconds later. Each
 * command, when it runs, makes one AndroidGo.callIgo with a named core function and the address
 * fields, the string or the coordinate. The resolver is a lazily created singleton, and its single
 * Timer is shared by all callers, so the commands run one after another on that Timer's thread.
 */
package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.Timer;
import java.util.TimerTask;

public class AddressResolver {
    /**
     * Milliseconds each command waits before it runs; every entry point passes this same value.
     */
    static final int DELAY = 100;

    private static final String logname = "AddressResolver";

    private static AddressResolver mResolver = null;
    private Timer mTimer;


    private AddressResolver() {
        DebugLogger.D5(logname, "AddressResolver::AddressResolver()");
    }

    /**
     * Created on the first call and reused afterwards, so every caller shares one instance and
     * therefore one Timer.
     */
    public static AddressResolver getResolver() {
        if (null == mResolver)
            mResolver = new AddressResolver();
        return mResolver;
    }

    /**
     * The Timer is made when the first command is scheduled and is reused for all later ones.
     */
    private void scheduleCommand(Runnable command, int delay) {
        TimerTask rtask = new CommandRunnerTask(command);
        if (null == mTimer)
            mTimer = new Timer();
        mTimer.schedule(rtask, delay);
    }

    /**
     * Adapts a plain Runnable to the TimerTask type that Timer.schedule requires.
     */
    private static class CommandRunnerTask extends TimerTask {
        private Runnable mCommand;

        public CommandRunnerTask(Runnable command) {
            mCommand = command;
        }

        @Override
        public void run() {
            mCommand.run();
        }
    }

    /**
     * True means a search was scheduled, not that the address was found. Only city and street are
     * checked: they must be non-null and non-empty, and country, state and zip may be blank.
     */
    public boolean jumpToAddress(StructuredAddress addr) {
        DebugLogger.D5(logname, "AddressResolver::jumpToAddress()");
        boolean res = false;

        if ((null != addr) && (addr.city.length() > 0) && (addr.street.length() > 0)) {
            // The config switch chooses between sending the address as one string and sending its
            // fields separately; its default of false takes the structured route. Both routes use
            // addr.toString() as the string.
            if (Config.getBool("android", "old_view_contact_address", false)) {
            DebugLogger.D3(logname, "AddressResolver::jumpToAddress() - using old view contact method");

                scheduleCommand(new UnstructuredSearchCommand(addr.toString()), DELAY);
            } else {
                DebugLogger.D3(logname, "AddressResolver::jumpToAddress() - using structured address");
                scheduleCommand(new StructuredSearchCommand(addr, addr.toString()), DELAY);
            }
            res = true;
        } else{
            DebugLogger.D2(logname, "AddressResolver::jumpToAddress() - uncompleted structured address");
        }
        return res;
    }

    /**
     * Returns false only when the address is incomplete and pos is not valid. For example, city
     * "Paris" with an empty street and a valid pos schedules a jump to pos. When the address is
     * incomplete, pos is dereferenced, so it must not be null then.
     */
    public boolean jumpToAddressOrPosition(StructuredAddress addr, GCoor pos) {
        DebugLogger.D5(logname, "AddressResolver::jumpToAddressOrPosition()");
        boolean res = true;
        if ((null != addr) && (addr.city.length() > 0) && (addr.street.length() > 0)) {
            DebugLogger.D3(logname, "AddressResolver::jumpToAddressOrPosition() - looking up the address, the position will be used if the address cannot be found");
            // pos goes along unchecked on this branch; isValid is consulted only when the address
            // is incomplete.
            scheduleCommand(new JumpToAddressOrPositionCommand(addr, pos), DELAY);
        } else if (pos.isValid()) {
            DebugLogger.D3(logname, "AddressResolver::jumpToAddressOrPosition() - address is incomplete, jumping to position");
            scheduleCommand(new JumpToPositionCommand(pos), DELAY);
        } else {
            DebugLogger.D2(logname, "AddressResolver::jumpToAddress() - invalid address and no position found, there's nothing to do");
            res = false;
        }
        return res;
    }

    /**
     * Unlike jumpToAddress, the caller supplies the string, and an incomplete address can still
     * fall back to it. Nothing is returned, so a call with neither a complete address nor a string
     * leaves only a log line.
     */
    public void jumpToAddressSelective(StructuredAddress addr, String addrStr) {
        DebugLogger.D5(logname, "AddressResolver::jumpToAddressSelective()");
        if ((null != addr) && (addr.city.length() > 0) && (addr.street.length() > 0)) {
            if (Config.getBool("android", "old_view_contact_address", false)) {
                DebugLogger.D3(logname, "AddressResolver::jumpToAddressSelective() - using old view contact method");
                scheduleCommand(new UnstructuredSearchCommand(addrStr), DELAY);
            } else {
                DebugLogger.D3(logname, "AddressResolver::jumpToAddressSelective() - using structured address");
                scheduleCommand(new StructuredSearchCommand(addr, addrStr), DELAY);
            }
        }
        // fall back to the unstructured address string
        else if (null != addrStr) {
            scheduleCommand(new UnstructuredSearchCommand(addrStr), DELAY);
        } else{
            DebugLogger.D2(logname, "AddressResolver::jumpToAddressSelective() - uncompleted structured address");
        }
    }

    /**
     * No validity check is made here; pos is scheduled as given.
     */
    public void jumpToPosition(GCoor pos) {
        DebugLogger.D5(logname, "AddressResolver::jumpToPosition()");
        scheduleCommand(new JumpToPositionCommand(pos), DELAY);
    }

    private static class StructuredSearchCommand implements Runnable {
        private StructuredAddress mAddr;
        private String mAddressStr;

        public StructuredSearchCommand(StructuredAddress addr, String addrStr) {
            mAddr = addr;
            mAddressStr = addrStr;
        }

        public void run() {
            doStructuredSearch(mAddr, mAddressStr);
        }

        /**
         * The address fields are read when the task runs, not when it is scheduled, and they are
         * sent in the order country, state, city, street, zip, followed by the string.
         */
        private void doStructuredSearch(StructuredAddress addr, String addrStr) {
            DebugLogger.D5(logname, "StructuredSearchCommand::doStructuredSearch()");
            AndroidGo androidGo = AndroidGo.getInstance();
            androidGo.callIgo("other.android_utils.start_structured_address_resolving", null,
                    addr.country, addr.state, addr.city, addr.street,
                    addr.zip, addrStr);
        }
    }

    private static class UnstructuredSearchCommand implements Runnable {
        private String mAddress;

        public UnstructuredSearchCommand(String addr) {
            mAddress = addr;
        }

        public void run() {
            doUnstructuredSearch(mAddress);
        }

        private void doUnstructuredSearch(String address) {
            DebugLogger.D5(logname, "UnstructuredSearchCommand::doUnstructuredSearch()");
            AndroidGo androidGo = AndroidGo.getInstance();
            // Only the single free-text string reaches the core; no structured fields are sent.
            androidGo.callIgo("other.android_utils.goto_location", null, address);
        }
    }

    private static class JumpToPositionCommand implements Runnable {
        private GCoor mPos;
        public JumpToPositionCommand(GCoor pos) {
            mPos = pos;
        }

        public void run() {
            AndroidGo androidGo = AndroidGo.getInstance();
            androidGo.callIgo("other.android_utils.goto_location_pos", null, mPos);
        }
    }

    private static class JumpToAddressOrPositionCommand implements Runnable {
        private GCoor mPos;
        private StructuredAddress mAddr;

        public JumpToAddressOrPositionCommand(StructuredAddress addr, GCoor pos) {
            mPos = pos;
            mAddr = addr;
        }

        public void run() {
            DebugLogger.D5(logname, "JumpToAddressOrPositionCommand::run()");
            AndroidGo androidGo = AndroidGo.getInstance();
            // The address fields and the position go in one call, and the fields are read when the
            // task fires, DELAY milliseconds after scheduling.
            androidGo.callIgo("other.android_utils.goto_address_or_position", null, mAddr.country, mAddr.state, mAddr.city, mAddr.street, mAddr.zip, mPos);
        }
    }
}
