package pt.dserver.api;

import java.io.File;

import p.assets.SimpleMapper;
import p.assets.Snapshot;

import pt.dserver.MDsrvUploader;
import pt.dserver.storage.StoreData;
import pt.dserver.storage.StoreKey;
import pt.dserver.storage.ToutStorage;

/**
 * Class used as standalone API to D-Server.
 * <p/>
 * Create a session and use it as a writer to your dserver.
 * <p/>
 * !!!Important!!!
 * This API is for one sheet per one session policy.
 * So* - A - if you will build multiple sessions to the same sheet - API DO NOT AGGREGATE sessions to it.
 * So* - B - if you will change list of instruments/fields for the same sheet - API DO NOT CHECK missing parts of it.
 * ##Symantics of API is - one sheet per session. built once.
 */


public class SessionDispatcher
{
    protected static SessionDispatcher instance = null;

    protected SessionDispatcher()
    {
        System.out.println("DserverAPI (v.3.4 05.09.2016)");
    }

    /**
     * Checks once without the lock, then again under the class lock, so only one instance is
     * created. aquireSession does not use it.
     */
    public static SessionDispatcher getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        synchronized (SessionDispatcher.class)
        {
            if (instance == null)
            {
                instance = new SessionDispatcher();
            }
        }
        return instance;
    }

    /**
     * Creates Session which can act as Data Writer object.
     *
     * @param DESTINATION_SESSION_NAME - just name of your choice
     * @param DESTINATION_SHEET_NAME   - d-server's sheet name.
     * @param DESTINATION_ADDRESS      - address of your d-server
     * @param DESTINATION_USER_PASS    - d-server's pass
     * @param DESTINATION_USER_NAME    - d-server's user
     * @param destport                 - d-server's port
     * @param destTimeout              - connection timeout
     * @param queueTieout              - record-valid-timeout  (for instance 50 - would mean that if data-set wasnt pushed to d-server in 50ms - just forget about it/drop)
     * @return session to write data through
     */

    public static IDServerSession aquireSession(String DESTINATION_SESSION_NAME, String DESTINATION_SHEET_NAME
            , String DESTINATION_ADDRESS
            , String DESTINATION_USER_PASS
            , String DESTINATION_USER_NAME
            , int destport
            , long destTimeout
            , long queueTieout
    )
    {
        // Verbose mode is switched on just by this file existing in the working directory. Both
        // mapper paths are relative to that directory as well.
        String verboseFile = "DserverAPI.verbose";
        boolean bVerbose = new File(verboseFile).exists();
        String fieldsMapperFile = "DserverAPI_filedsMapper.cfg";
        String instrumentsMapperFile = "DserverAPI_instrMapper.cfg";

        return aquireSession(DESTINATION_SESSION_NAME
                , DESTINATION_SHEET_NAME
                , DESTINATION_ADDRESS
                , DESTINATION_USER_PASS
                , DESTINATION_USER_NAME
                , destport
                , destTimeout
                , queueTieout
                , bVerbose
                , fieldsMapperFile, instrumentsMapperFile
                , false
                , false
                , false);
    }

    /**
     * Creates Session which can act as Data Writer object.
     *
     * @param DESTINATION_SESSION_NAME - just name of your choice
     * @param DESTINATION_SHEET_NAME   - d-server's sheet name.
     * @param DESTINATION_ADDRESS      - address of your d-server
     * @param DESTINATION_USER_PASS    - d-server's pass
     * @param DESTINATION_USER_NAME    - d-server's user
     * @param destport                 - d-server's port
     * @param destTimeout              - connection timeout
     * @param queueTieout              - record-valid-timeout  (for instance 50 - would mean that if data-set wasnt pushed to d-server in 50ms - just forget about it/drop)
     * @param bVerbose                 - if true - exchangable data are dumped to stdout
     * @param fieldsMapperFile         - optional config like as:
     *                                 - your field = d-server's field
     * @param instrumentsMapperFile    - optional config like as
     *                                 -your instrument = d-server's instrument
     * @param needSnapshot             - if true - sent data is also kept in a snapshot for this session
     * @param bDoNotSendToServer       - if true - data is not sent to server (snapshot WILL BE BUILT in both cases)
     * @param strictUpload             - choose to upload only those fields that have been MAPPED, fields that are not in the mapper file will be simply ignored
     * @return session to write data through
     */
    public static IDServerSession aquireSession(String DESTINATION_SESSION_NAME, String DESTINATION_SHEET_NAME
            , String DESTINATION_ADDRESS
            , String DESTINATION_USER_PASS
            , String DESTINATION_USER_NAME
            , int destport
            , long destTimeout
            , long queueTieout
            , boolean bVerbose
            , String fieldsMapperFile
            , String instrumentsMapperFile
            , boolean needSnapshot
            , boolean bDoNotSendToServer
            , boolean strictUpload
    )
    {

        // Each call gets its own store and uploader thread, so two sessions to one sheet are not
        // merged.
        ToutStorage store = new ToutStorage();
        // Argument order differs from the uploader's parameter names. The session name lands in
        // its view slot, which is the channel in every WriteD line and in OpenWriter, and the
        // sheet name lands in its sheet slot.
        Runnable r = new MDsrvUploader(store, DESTINATION_SESSION_NAME, DESTINATION_SHEET_NAME, DESTINATION_ADDRESS, DESTINATION_USER_PASS, DESTINATION_USER_NAME, destport, destTimeout);

        SimpleMapper fieldMapper = new SimpleMapper(fieldsMapperFile == null ? null : new File(fieldsMapperFile));
        SimpleMapper instrMapper = new SimpleMapper(instrumentsMapperFile == null ? null : new File(instrumentsMapperFile));
        Snapshot snapshot = needSnapshot ? new Snapshot(DESTINATION_SESSION_NAME) : null;

        IDServerSession ss = new IDServerSession()
        {
            @Override
            public void sendData(String field, String name, String value)
            {
                String fieldMapping = fieldMapper.getMapping(field);
                String instrMapping = instrMapper.getMapping(name);

                // Strict mode drops the value when either the field or the instrument lacks a
                // mapping; otherwise unmapped names pass through as given.
                if (strictUpload && (fieldMapping == null || instrMapping == null))
                    return;


                if (fieldMapping == null)
                    fieldMapping = field;

                if (instrMapping == null)
                    instrMapping = name;

                StoreKey key = new StoreKey(fieldMapping, instrMapping);

                if (bVerbose)
                    System.out.println(DESTINATION_SHEET_NAME + " : " + key + " -> " + value);

                // When sending is off, the uploader thread below is still started and connects,
                // then only sends pings.
                if (!bDoNotSendToServer)
                {
                    // Each value gets its own expiry clock starting now. Values older than
                    // queueTieout are purged from their key's queue when a newer value for that
                    // key arrives.
                    StoreData data = new StoreData(key, value, queueTieout);
                    store.placeData(key, data);
                }

                if (snapshot != null)
                    snapshot.updateSnapshot(field, name, value);  //snapshot keeps the unmapped names
            }

        };

        System.out.println("Session " + DESTINATION_SESSION_NAME + " aquired. mode:" + (bVerbose ? "verbose" : "quiet") + " sendToServer:" + (!bDoNotSendToServer ? "full" : "none") + " snapshot:" + (snapshot != null ? "enabled" : "disabled") + " strictMappingUpload:" + (strictUpload));

        // Daemon thread named after the session: it will not keep the JVM alive, so data still
        // queued at exit is not sent. The thread loops forever and is never stopped.
        Thread t = new Thread(r, DESTINATION_SESSION_NAME);
        t.setDaemon(true);
        t.start();
        return ss;
    }

}
