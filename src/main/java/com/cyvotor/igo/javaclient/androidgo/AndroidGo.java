/*
 * Connects Java code to a native engine reached through NNG, in both directions. Outgoing calls
 * from callIgo and callUI become IAction objects in mActions, and process() runs them. Each action
 * encodes its arguments as tagged big-endian values and hands the bytes to NNG.callIgo. Incoming
 * calls arrive as a byte stream that callFunctor decodes with AndroidGoInputStream, converts to
 * the parameter types of a functor registered by name, and invokes. The functor's return value is
 * encoded the same way. startBatch/endBatch group the actions created between them, and
 * runOnIgoMainThread queues runnables that onLogic later drains.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class AndroidGo
{
    /**
     * Tag passed to every DebugLogger call in this class.
     */
    private static final String logname = AndroidGo.class.getName();
    /**
     * Created lazily by getInstance and reset to null by destroy.
     */
    private static AndroidGo sInstance = null;
    /**
     * Runnables from runOnIgoMainThread wait here until onLogic drains them; the blocking queue
     * lets any thread add tasks.
     */
    private LinkedBlockingQueue<Runnable> mIgoMainThreadTasks = new LinkedBlockingQueue<Runnable>();

    /**
     * Pending actions; addAction, process and hasActionsToProcess touch this list only under the
     * instance lock.
     */
    private List<IAction> mActions = new ArrayList<IAction>();
    /**
     * Non-null only between startBatch and endBatch; each action built in that window keeps its
     * own reference to it.
     */
    private Batch mCurrentBatch;
    /**
     * Functors keyed by name; registering the same name again replaces the earlier entry.
     */
    private Map<String, GeneralFunctor> mFunctors = new HashMap<String, GeneralFunctor>();
    
    private AndroidGo()
    {
    }
    
    /**
     * Decodes the framing that AndroidGoOutputStream writes: one type-code byte, then a payload
     * whose layout depends on that type.
     */
    static class AndroidGoInputStream extends DataInputStream{
        

        public AndroidGoInputStream(InputStream in) {
            super(in);
        }

        /**
         * Reads a signed 2-byte length, then that many bytes, decoded as US-ASCII; if decoding
         * fails it logs and returns an empty string.
         */
        public String readCString() throws IOException{
            int length = readShort();
            byte[] buffer = new byte[length];
            readFully(buffer, 0, length);
            
            String retVal = "";
            try {
                retVal = new String(buffer, 0, length, "US-ASCII");
            } catch (Exception e) {
                DebugLogger.D3(this.getClass().toString(), "readCString, cant decode string to US-ASCII");
            }
            return retVal;
        }

        public AndroidGoObject readSupportedObject() throws IOException{
                        
            AndroidGoObject retVal = new AndroidGoObject();
            // readByte is signed, so codes 128..255 arrive negative and getTypeByCode maps them to
            // TYP_UNKNOWN, which throws below.
            int typeCode = readByte();
            retVal.type = ArgumentTypes.getTypeByCode(typeCode);
            
            switch (retVal.type) {
            case TYP_BOOL:
                retVal.value = readBoolean();
                break;
            case TYP_INT:
                retVal.value = readInt();
                break;
            case TYP_QWORD:
                retVal.value = readLong();
                break;
            case TYP_DOUBLE:
                // The double travels as its raw 64-bit IEEE pattern, the same bits writeDouble
                // produces.
                retVal.value = Double.longBitsToDouble(readLong());
                break;
            case TYP_WSTRING:
                retVal.value = readUtf8();
                break;
            case TYP_CSTRING:
                retVal.value = readCString();
                break;
            case TYP_GCOOR:
                // GCoor reads its own payload directly from this stream.
                retVal.value = new GCoor(this);
                break;
            case TYP_TIMETYPE:
                retVal.value = new TimeType(readInt());
                break;
            case TYP_DATETYPE:
                // Dates are 4 bytes: a 2-byte year, a 1-byte month and a 1-byte day, in the order
                // writeSupportedObject writes them.
                short year = readShort();
                byte month = readByte();
                byte day = readByte();
                
                retVal.value = new DateType(year, month, day);
                break;
            case TYP_BUFFER:
                // The buffer is a 4-byte length followed by raw bytes; a length of 0 yields an
                // empty array and reads nothing more.
                int bufferSize = readInt();
                byte[] dataBuffer = new byte[bufferSize];
                
                int readBytes = 0;
                int actualReadBytes = 0;
                
                if(bufferSize > 0)
                {
                    do
                    {
                        // read may return fewer bytes than asked, so the loop keeps reading until
                        // the array is full or read reports -1 at end of stream.
                        actualReadBytes = this.read(dataBuffer, readBytes, bufferSize - readBytes);
                        readBytes += actualReadBytes;
                        
                    } while(readBytes != bufferSize && actualReadBytes != -1);

                    if(actualReadBytes == -1)
                    {
                        //premature end of stream
                        throw new IOException("Error while reading BUFFER type. End of stream reached prematurely.");
                    }
                }
                retVal.value = dataBuffer;
                break;
            case TYP_UNKNOWN:
                //shouldn't get here, unless Java client implementation is wrong - keeping this for debugging
                throw new IOException(String.format("WARNING: Type (%d) is not mapped !!!!", typeCode)); 
            // Enum members without a case here, TYP_DATETIMETYPE and TYP_TIMESPAN, end up in this
            // branch.
            default:
                //shouldn't get here, unless AndroidGo.ArgumentTypes enum isn't updated - keeping just for debugging
                throw new IOException(String.format("WARNING: Type (%s) is left out of enum !!!!", retVal.type.toString()));
            }
                
            return retVal;
        }

        /**
         * Same length-prefixed layout as readCString, but decoded as UTF-8, so the length counts
         * bytes rather than characters.
         */
        public String readUtf8() throws IOException{
            int length = readShort();
            byte[] buffer = new byte[length];
            readFully(buffer, 0, length);
            
            String retVal = "";
            try {
                retVal = new String(buffer, 0, length, "UTF-8");
            } catch (Exception e) {
                DebugLogger.D3(this.getClass().toString(), "readUtf8, cant decode string to UTF-8");
            }
            return retVal;
        }
        
    }
    
    /**
     * Pairs a decoded value with its type tag; callFunctor may rewrite both to match a parameter
     * type.
     */
    static class AndroidGoObject
    {
        public ArgumentTypes type;
        public Object value;
    }
    
    public static class AndroidGoOutputStream extends DataOutputStream{
        
        private static final String logname = AndroidGoOutputStream.class.getName();
        
        public AndroidGoOutputStream(OutputStream out) {
            super(out);
        }
       
        /**
         * Writes a 2-byte length and then only the low byte of each char, so 'é' (0xE9) stays 0xE9
         * while '€' (0x20AC) becomes 0xAC.
         */
        public void writeCString(CString string) throws IOException{
            writeShort(string.length());
            for(int i = 0; i < string.length(); i++){
                writeByte(string.charAt(i) & 0xFF);
            }
        }
        
        /**
         * Same framing as writeCString with no type byte; writeSupportedObject encodes Strings
         * through writeUtf8 instead.
         */
        public void writeString(String string) throws IOException{
            writeShort(string.length());
            for(int i = 0; i < string.length(); i++){
                writeByte(string.charAt(i) & 0xFF);
            }
        }
        
        /**
         * Each branch writes the enum ordinal as a one-byte type code and then the payload. For
         * null or an unsupported type it only logs and writes nothing, not even a type byte.
         */
        public void writeSupportedObject(Object arg) throws IOException{
            if(arg instanceof Integer){
                writeByte(ArgumentTypes.TYP_INT.ordinal());
                writeInt((Integer)arg);
            }
            else if (arg instanceof Boolean){
                writeByte(ArgumentTypes.TYP_BOOL.ordinal());
                writeBoolean((Boolean)arg);
            }
            else if (arg instanceof String){
                writeByte(ArgumentTypes.TYP_WSTRING.ordinal());
                writeUtf8((String)arg);
            }
            else if (arg instanceof CString){
                writeByte(ArgumentTypes.TYP_CSTRING.ordinal());
                writeCString((CString)arg);
            }
            else if (arg instanceof Long){
                writeByte(ArgumentTypes.TYP_QWORD.ordinal());
                writeLong((Long)arg);
            }
            else if (arg instanceof GCoor){
                writeByte(ArgumentTypes.TYP_GCOOR.ordinal());
                ((GCoor)arg).writeOut(this);
            }
            else if (arg instanceof byte[])
            {
                byte[] dataBuffer = (byte[])arg;
                
                writeByte(ArgumentTypes.TYP_BUFFER.ordinal());
                writeInt(dataBuffer.length);
                write(dataBuffer);
            }else if(arg instanceof ByteArrayOutputStreamDirect.ByteArrayRegion)
            {
                ByteArrayOutputStreamDirect.ByteArrayRegion buffer = (ByteArrayOutputStreamDirect.ByteArrayRegion)arg;
                writeByte(ArgumentTypes.TYP_BUFFER.ordinal());
                writeInt(buffer.size);
                write(buffer.buffer, 0, buffer.size);
            }else if (arg instanceof TimeType){
                writeByte(ArgumentTypes.TYP_TIMETYPE.ordinal());
                // The time is sent as a single int taken from getMillisecFromMidnight, which
                // readSupportedObject turns back into a TimeType.
                writeInt(((TimeType) arg).getMillisecFromMidnight());
            }else if (arg instanceof DateType){
                writeByte(ArgumentTypes.TYP_DATETYPE.ordinal());
                
                DateType date = (DateType)arg;
                
                writeShort(date.getYear());
                writeByte(date.getMonth());
                writeByte(date.getDay());
            }else if (arg instanceof Double){
                writeByte(ArgumentTypes.TYP_DOUBLE.ordinal());
                // writeDouble emits the double's raw long bits, which readSupportedObject reverses
                // with longBitsToDouble.
                writeDouble((Double)arg);
            }else if (arg == null){
                DebugLogger.D2(logname, "Can't write out null argument");
            }else{
                DebugLogger.D2(logname, "Unsupported argument type: " + arg.getClass().toString());
            }

        }
        
        /**
         * Writes only the type byte. It uses getSupportedObjectType, which knows fewer types than
         * writeSupportedObject: no ByteArrayRegion, DateType or Double.
         */
        public void writeSupportedObjectType(Object arg) throws IOException
        {
            ArgumentTypes argType = ArgumentTypes.getSupportedObjectType(arg);
            if(argType != ArgumentTypes.TYP_UNKNOWN)
            {
                writeByte(argType.ordinal());
            }
            else
            {
                DebugLogger.D2(logname, "Unsupported argument type: " + arg.getClass().toString());
            }
        }
                
        public void writeUtf8(String s) throws IOException{
            StreamUtility.writeUtf8(s, this);
        }
    }
    
    /**
     * Each ordinal is the wire type code (TYP_INT=0 … TYP_BUFFER=11, TYP_UNKNOWN=12), so
     * reordering or inserting members changes the protocol.
     */
    enum ArgumentTypes
    {
        TYP_INT,
        TYP_BOOL,
        TYP_DOUBLE,
        TYP_CSTRING,
        TYP_WSTRING,
        TYP_QWORD,
        TYP_GCOOR,
        TYP_TIMETYPE,
        TYP_DATETYPE,
        TYP_DATETIMETYPE,
        TYP_TIMESPAN,
        TYP_BUFFER,
        TYP_UNKNOWN;
        
        /**
         * Anything not matched, null included since instanceof is false for null, maps to
         * TYP_UNKNOWN.
         */
        final static ArgumentTypes getSupportedObjectType(Object obj)
        {
            ArgumentTypes type = ArgumentTypes.TYP_UNKNOWN;
            
            if(obj instanceof Integer){
                type = ArgumentTypes.TYP_INT;
            }
            else if(obj instanceof Boolean){
                type = ArgumentTypes.TYP_BOOL;
            }
            else if(obj instanceof String){
                type = ArgumentTypes.TYP_WSTRING;
            }
            else if(obj instanceof CString){
                type = ArgumentTypes.TYP_CSTRING;
            }
            else if (obj instanceof Long){
                type = ArgumentTypes.TYP_QWORD;
            }
            else if(obj instanceof GCoor){
                type = ArgumentTypes.TYP_GCOOR;
            }
            else if(obj instanceof byte[])
            {
                type = ArgumentTypes.TYP_BUFFER;
            }
            else if(obj instanceof TimeType){
                type = ArgumentTypes.TYP_TIMETYPE;
            }
            
            return type;
        }
        
        final static ArgumentTypes getTypeByCode(int code)
        {
            // Codes 0..12 select the member by ordinal; -1 or 13 fall back to TYP_UNKNOWN.
            return (code >= 0 && code < ArgumentTypes.values().length) ? ArgumentTypes.values()[code] : ArgumentTypes.TYP_UNKNOWN;
        }
    }
    
    /**
     * Counts one more pending task in the open batch; addAction calls it under the lock, just
     * before queuing the action.
     */
    private void addTaskToCurrentBatch()
    {
        if( mCurrentBatch != null )
        {
            mCurrentBatch.startTask();
        }
    }
   
    /**
     * Layout: a 2-byte argument count, then a 2-byte big-endian offset per argument, then the
     * tagged values. For two ints the header is 2+2*2=6 bytes, so the first value starts at 6.
     * Each int takes 1+4=5 bytes, so the second starts at 11 and the total is 16.
     */
    private ByteArrayRegion buildArgsBuffer(Object... args) throws IOException
    {
        //initial capacity: 2 bytes for the argument count plus room per argument
        ByteArrayOutputStreamDirect byteArray = new ByteArrayOutputStreamDirect(args.length * 4 + 2);
        AndroidGoOutputStream outStream = new AndroidGoOutputStream(byteArray); 
        
        // Get number of arguments
        int argumentCount = args.length;
        outStream.writeShort(argumentCount);
        
        // Placeholders go in first so each offset slot exists before the loop patches it.
        for(int i = 0; i < args.length; i++){
            //2 bytes reserved for offset
            outStream.writeShort(0);
        }
        
        //write the actual arguments to the stream

        for(int i = 0; i < args.length; i++)
        {
            //get the current buffer
            byte[] currBuffer = byteArray.getBuffer().buffer;
            // Bytes written so far, which is exactly where this argument's tagged value will
            // start. The backing array is read before this argument is written.
            int offset = outStream.size();

            //the argument count takes 2 bytes, then comes 2 bytes for each argument to encode the beginning of the relative argument data
            // so we need +2 to offset the 2 bytes used to encode the total argument count
            currBuffer[(i * 2) + 2] = (byte)((offset >> 8) & 0xFF);
            // Only 16 bits are stored, so an offset of 300 becomes 0x01,0x2C and offsets above
            // 65535 lose their high bits.
            currBuffer[(i * 2) + 2 + 1] = (byte)(offset & 0xFF);
            
            outStream.writeSupportedObject(args[i]);
        }
        
        // Flushed and closed before the region is taken, so the returned size includes every byte
        // written.
        outStream.flush();
        outStream.close();
            
        return byteArray.getBuffer();
    }
    
    /**
     * Clears the functors and the open batch, and drops pending actions without running them. The
     * next getInstance call builds a fresh instance.
     */
    public static void destroy()
    {
        if(sInstance != null)
        {
            synchronized (sInstance) {
                sInstance.mActions.clear();
                sInstance.mFunctors.clear();
                sInstance.mCurrentBatch = null;
            }
            sInstance = null;
        }
    }
    
    public static AndroidGo getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new AndroidGo();
        }
        return sInstance;
    }

    /**
     * Runs the queued main-thread tasks on whatever thread calls it.
     */
    private static void onIgoMainThreadLogic()
    {
        AndroidGo.getInstance().onLogic();
    }
    
    private void onLogic()
    {  
        List<Runnable> tasks = new ArrayList<Runnable>();
        
        // drainTo moves everything queued at this moment; tasks added while these run wait for the
        // next call. Tasks run in the order they were queued.
        if(mIgoMainThreadTasks.drainTo(tasks) != 0)
        {
            Iterator<Runnable> iterator = tasks.iterator();
            
            while(iterator.hasNext())
            {
                Runnable runnable = iterator.next();
                runnable.run();
            }
        }
    }
    
    /**
     * Counts and queues the action under the lock, so this blocks while process() is running. The
     * status thread is woken after the lock is released.
     */
    void addAction(IAction action)
    {
        synchronized (this)
        {
            addTaskToCurrentBatch();
            mActions.add(action);
        }
        ServerRunner.notifyStatusThread();
    }
    
    /**
     * Returns null when the name is unregistered, when the method returns nothing or null, or when
     * any exception occurs (logged by the catch). Otherwise it returns the return value encoded by
     * buildArgsBuffer.
     */
    public ByteArrayRegion callFunctor(String name, InputStream input) throws IOException
    {
        GeneralFunctor functor = mFunctors.get(name);
        ByteArrayRegion result = null; 
        
        if (functor == null)
        {
            DebugLogger.D2(logname, String.format("WARNING: functor %s doesn't exist !",name));
        }
        else
        {
            try {
                AndroidGoInputStream inputStream = new AndroidGoInputStream(input);
                // After the 2-byte count, the stream holds the tagged values back to back, each
                // read by readSupportedObject.
                short argumentCount = inputStream.readShort();
                
                Object[] argData = null;
                // If GeneralFunctor found no method, this call throws, and the catch below turns
                // that into a null result.
                Class<?>[] params = functor.getParameterTypes();
                //get the last parameter to determine if it is a vararg ("*") type
                Class<?> lastParameter = Object.class;
            
                if(params.length > 0)
                {
                    lastParameter = params[params.length - 1];
                }
                
                //let's determine the actual argument count the iGO call provides
                argData = new Object[argumentCount];
                //determine the index of the last argument
                int lastArgumentIndex = params.length - 1;
                //check if the last argument's type is an array, then assume the functor's last type is the array
                if(lastParameter.isArray())
                {
                    //the trailing arguments are collected into an array in the last parameter slot
                    argData = new Object[params.length];
                    // The trailing values go into an array for the last parameter. For parameters
                    // (String, int[]) and 4 incoming values, that array holds 4-2+1=3 elements;
                    // with fewer values than parameters it is empty.
                    argData[lastArgumentIndex] = Array.newInstance(lastParameter.getComponentType(), argumentCount >= params.length ? argumentCount - params.length + 1 : 0);
                }
                
                for (int i = 0; i < argumentCount; i++)
                {
                    //create proper types out of the arguments
                    AndroidGoObject obj = inputStream.readSupportedObject();
                    //handle the special cases in which the distinction is needed
                    if(i < params.length)
                    {
                        // The wire has no separate tag for these cases, so the declared parameter
                        // type decides: a QWORD becomes a GCoor, and an INT becomes a TimeType or
                        // DateType.
                        if(obj.type == ArgumentTypes.TYP_QWORD)
                        {
                            if(params[i].equals(GCoor.class))
                            {
                                obj.type = ArgumentTypes.TYP_GCOOR;
                                obj.value = new GCoor((Long)obj.value);
                            }
                        }else if(obj.type == ArgumentTypes.TYP_INT)
                        {
                            if(params[i].equals(TimeType.class))
                            {
                                obj.type = ArgumentTypes.TYP_TIMETYPE;
                                obj.value = new TimeType((Integer)obj.value);
                            }else if(params[i].equals(DateType.class))
                            {
                                obj.type = ArgumentTypes.TYP_DATETYPE;
                                obj.value = DateType.createFromIgoInt((Integer)obj.value);
                            }
                        }
                    }
                    
                    // A value takes its own slot unless it belongs in the trailing array. A buffer
                    // always takes its own slot, so a last parameter of type byte[] gets the
                    // buffer itself rather than an array of elements.
                    if(obj.type == ArgumentTypes.TYP_BUFFER || !lastParameter.isArray() || i < lastArgumentIndex)
                    {
                        argData[i] = obj.value;
                    }
                    else
                    {
                        // Continuing the (String, int[]) example, values 1, 2 and 3 land in array
                        // slots 0, 1 and 2; Array.set unwraps Integer into int.
                        Array.set(argData[lastArgumentIndex], i - lastArgumentIndex, obj.value);
                    }
                }
                
                // GeneralFunctor.call logs and returns null if the invocation fails, which leaves
                // result null here.
                Object functorReturnValue = functor.call(argData);
                
                // OutArgs expands into several encoded values; any other non-null return is
                // encoded as a single argument.
                if(functorReturnValue instanceof OutArgs)
                {
                    OutArgs args = (OutArgs)functorReturnValue;
                    result = buildArgsBuffer(args.getValues());    
                }
                else if(functorReturnValue != null)
                {
                    result = buildArgsBuffer(functorReturnValue);
                }
                
            } catch (Exception e) {
                DebugLogger.D1(logname, String.format("callFunctor: '%s'. exception catched:", name), e);
            }
        }
        
        //now create the return buffer
        return result;
    }

    /**
     * Passes Java objects straight to the method with no decoding or type conversion; returns null
     * if the name is unregistered or the call yields nothing.
     */
    public Object callFunctor(String name, Object... inArgs)
    {
        GeneralFunctor functor = mFunctors.get(name);
        
        Object result = null;
        if (functor != null)
        {
            result = functor.call(inArgs);
        }
        else
        {
        	DebugLogger.D2(logname, String.format("WARNING: functor %s doesn't exist !",name));
        }

        return result;
    }
    
    /**
     * Queues an asynchronous engine call; the action records the batch that is open at this
     * moment.
     */
    public void callIgo(String funcName, IActionSucceeded successCallback, Object... args)
    {
        addAction(new IgoCallAction(funcName, successCallback, mCurrentBatch, false, args));
    }
    
    /**
     * Runs on the calling thread without going through mActions, and only when the engine reports
     * it is running. Returns the success flag from NNG.callIgo, or false otherwise.
     */
    public boolean callIgoSync(String funcName, Object... args)
    {
        boolean retVal = false;
        
        if(ServerRunner.isEngineRunning())
        {
            IgoCallAction action = new IgoCallAction(funcName, null, mCurrentBatch, true, args);
            
            action.doAction();
            
            retVal = action.getSuccess();
        }else
        {
            DebugLogger.D2(logname, "Cannot call callIgoSync now: " + funcName);
        }
        
        return retVal;
    }
    
    /**
     * Queues a UI script call; unlike callIgo, its arguments are encoded without an offset table.
     */
    public void callUI(String funcName, IActionSucceeded successCallback, Object... args)
    {
        addAction(new UiCallAction(funcName, successCallback, mCurrentBatch, args));
    }
    
    /**
     * Ends the open batch and detaches it; actions created earlier still hold their own reference
     * to it.
     */
    public void endBatch()
    {
        if(mCurrentBatch != null)
        {            
            mCurrentBatch.end();
            mCurrentBatch = null;
        }
    }
    
    Batch getCurrentBatch()
    {
        return mCurrentBatch;
    }
    
    public SysConfig getSysConfig()
    {
        return SysConfig.getInstance();
    }
    
    /**
     * Read under the same lock as process(), so the answer reflects a consistent list.
     */
    public synchronized boolean hasActionsToProcess()
    {
        return (mActions.size() > 0);
    }
    
    /**
     * Runs every queued action under the instance lock, so addAction callers block until the whole
     * list is done. An action that a callback queues on this thread meanwhile runs in the same pass.
     */
    public synchronized void process()
    {
        for (int i = 0; i < mActions.size(); i++) {
            mActions.get(i).doAction();
        }
        
        // The lock is held for the whole pass, so no other thread can add an action between the
        // loop and this clear.
        mActions.clear();
    }
    
    /**
     * The method is looked up once, here; a name that was already registered gets a warning and is
     * overwritten.
     */
    public final void registerFunctor(String name, Object object, String functionName)
    {
        GeneralFunctor functor = new GeneralFunctor(name, object, functionName);
        
        if (mFunctors.get(name) != null)
        {
        	DebugLogger.D2(logname, String.format("WARNING: functor %s is already registered !",name));
        }

        mFunctors.put(name, functor);
    }
    
    public void runOnIgoMainThread(Runnable runnable)
    {
        // Safe to call from any thread; the runnable waits until onLogic next drains the queue.
        mIgoMainThreadTasks.add(runnable);
    }
    
    public void startBatch(IActionSucceeded batchEnded)
    {
        // Any batch that is still open is replaced without end() being called on it.
        mCurrentBatch = new Batch(batchEnded);
    }
    
    // ---------- INTERFACES ---------------------------------------------------
    
    public interface IActionSucceeded
    {
        /**
         * id is the function or script name the action was created with.
         */
        void actionSucceeded(String id, boolean success);
    }
    
    // ---------- UTILS --------------------------------------------------------
    
    interface IAction
    {
        /**
         * Invoked from process(), or directly by callIgoSync.
         */
        void doAction();
    }
    
    // ---------- ACTIONS ------------------------------------------------------
    
    class IgoCallAction implements IAction
    {
        private String mFuncName;
        private IActionSucceeded mSuccessCallback;
        private Object[] mArgs;
        private Batch mBatch;
        /**
         * Set by doAction; stays false until the call has run and NNG reports success.
         */
        private boolean mSuccess = false;
        /**
         * Passed through to NNG.callIgo; true only for actions built by callIgoSync.
         */
        private boolean mSynchronous;
    
        public IgoCallAction(String funcName, IActionSucceeded successCallback, Batch batch, boolean isSynchronous, Object... args)
        {
            mFuncName = funcName;
            mSuccessCallback = successCallback;
            mArgs = args;
            mBatch = batch;
            mSynchronous = isSynchronous;
        }
    
        /**
         * If encoding or the native call throws, the callback and the batch are both told of the
         * failure. That keeps the count started by addTaskToCurrentBatch from staying open.
         */
        public void doAction()
        {
            try {
                ByteArrayRegion argData = buildArgsBuffer(mArgs);
            
                //first two bytes of the argData indicate the argument count!

                mSuccess = NNG.callIgo(mFuncName, mSuccessCallback, argData.buffer, argData.size, mBatch, false, mSynchronous);    
            }
            catch (Exception ex) {
                DebugLogger.D1(logname, "IgoCallAction: Exception while doing iGoCall: ", ex);
                
                if(mSuccessCallback != null)
                {
                    mSuccessCallback.actionSucceeded(mFuncName, false);
                }
                
                if(mBatch != null)
                {
                    mBatch.taskCompleted(false);
                }
                mSuccess = false;
            }
        }
        
        /**
         * Only meaningful after doAction has run.
         */
        public boolean getSuccess()
        {
            return mSuccess;
        }
    }
    
    class UiCallAction implements IAction
    {
        private String mScriptName;
        private IActionSucceeded mSuccessCallback;
        private Object mArgs[];
        private Batch mBatch;

        public UiCallAction(String name, IActionSucceeded successCallback, Batch batch, Object... args)
        {
            mScriptName = name;
            mSuccessCallback = successCallback;
            mBatch = batch;
            mArgs = args;
        }

        /**
         * UI calls use a simpler framing than buildArgsBuffer: a 2-byte count followed directly by
         * the tagged values, with no offset table.
         */
        public void doAction()
        {
            ByteArrayOutputStreamDirect byteArray = new ByteArrayOutputStreamDirect();
            AndroidGoOutputStream outStream = new AndroidGoOutputStream(byteArray); 
            try
            {
            	DebugLogger.D5(logname, "AndroidGo UICall "+mScriptName);

                outStream.writeShort(mArgs.length);
                
                for (Object o : mArgs)
                {
                    outStream.writeSupportedObject(o);
                }
                
                outStream.flush();
                
                ByteArrayRegion argData = byteArray.getBuffer();

                // The true flag marks this as a UI call; the returned success value is ignored.
                NNG.callIgo(mScriptName, mSuccessCallback, argData.buffer, argData.size, mBatch, true, false);
            }
            catch (Exception ex)
            {
            	DebugLogger.D2(logname, "UiCallAction: Problem while performing Ui call", ex);

                // The batch and the callback are notified here only when an exception is thrown.
                if(mBatch != null)
                {
                    mBatch.taskCompleted(false);
                }
                
                if(mSuccessCallback != null)
                {
                    mSuccessCallback.actionSucceeded(mScriptName, false);
                }
            }
        }
    }
}
