/*
 * Runs an endless upload loop for one session as a state machine: connect, open a writer for the
 * sheet and view, then repeatedly drain the shared store and send its contents. When nothing is
 * pending it sends a ping instead. Any exception resets the state, closes the connection and
 * restarts the cycle. The store is shared with the producer threads that fill it.
 */
package pt.dserver;

import elvovia.connect.raw.ConnectHandler2;

import pt.dserver.storage.ToutStorage;
import pt.dserver.storage.Util;

public class MDsrvUploader extends ConnectHandler2 implements Runnable
{
    private ToutStorage store;
    private String sViewName;

    static final int STATE_CONNECT = 9990;
    static final int STATE_LOGIN = 8000;
    static final int STATE_OPEN_WRITER = 6000;
    static final int STATE_WRITE = 3000;
    static final int STATE_UNKNOWN = 0;

    /**
     * Starts at STATE_UNKNOWN, so the first doNextStage call waits 5 seconds before the first
     * connection attempt.
     */
    private int currentStage;
    private String sSheetNameOutput;
    private String sAdress;


    public MDsrvUploader(ToutStorage store, String _sViewName,String _sSheetNameOutput,String sAdress, String sPass, String sName, int iPort, long lTimeOut)
    {
        super(sName, sPass, sAdress, "MDsrvUploader", iPort, lTimeOut);
        this.sAdress=sAdress;
        this.store = store;
        sViewName = _sViewName;
        currentStage = STATE_UNKNOWN;
        sSheetNameOutput = _sSheetNameOutput;
    }

    public void run()
    {
        // The outer loop survives every exception, so this thread never ends on its own.
        while (true)
        {
            try
            {
                while (true)
                {
                    doNextStage();
                }
            } catch (Exception e)
            {
                System.out.println("MDsrvUploader Exception =" + e.toString());
                // Resetting to STATE_UNKNOWN routes the next step through the default branch: a 5
                // s pause, then reconnect and reopen the writer.
                currentStage = STATE_UNKNOWN;
                CloseConnection();
            }
        }
    }


    public void doNextStage() throws Exception
    {
        // Order is unknown → connect → open writer → write; both STATE_LOGIN and STATE_CONNECT
        // lead to the same connect step, and STATE_WRITE repeats until an exception.
        switch (currentStage)
        {
            case STATE_OPEN_WRITER:
                Stage_OpenWrite();
                currentStage = STATE_WRITE;
                break;

            case STATE_LOGIN:
            case STATE_CONNECT:
                System.out.println("Establishing connection with:"+sAdress);
                EstablishConnection();
                currentStage = STATE_OPEN_WRITER;
                break;

            case STATE_WRITE:
                Stage_Write();
                break;

            default:
                currentStage = STATE_CONNECT;
                Thread.sleep(5000);  // pause before reconnecting
                break;
        }
    }

    void Stage_OpenWrite() throws Exception
    {
        // Tab-separated command with the output sheet, then the view name, ending in a carriage
        // return.
        String cmd = "OpenWriter\t" + sSheetNameOutput + "\t" + sViewName + "\r";
        System.out.println("Opening writer:"+sAdress+" : "+cmd);
        makeReqestAndEualuateAnswer(cmd);
    }

    void Stage_Write() throws Exception
    {
        // nothing queued - keep the connection alive with a ping
        String postStr = Util.generatePostStringD(sViewName, store.requestData());
        // A null comes back both when the store had nothing queued and when the formatter found no
        // records.
        if (postStr != null)
            makeReqestAndEualuateAnswer(postStr);
        else
        {
            MakePingCommand();
        }
    }
}
