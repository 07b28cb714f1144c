// Plain stand-in for the native PJSIP stack (pjsua2): only the members this project calls.
// The stack's own log lines (the network's events) reach the installed writer through utilLogWrite.
package org.pjsip.pjsua2;

public class Endpoint {
    private LogWriter writer;

    public void libCreate() {
    }

    public void libInit(EpConfig config) {
        writer = config.getLogConfig().getWriter();
    }

    public void libStart() {
    }

    /**
     * Level and sender are ignored in this stub.
     */
    public void utilLogWrite(int level, String sender, String msg) {
        LogEntry entry = new LogEntry();
        entry.setMsg(msg);
        if (writer != null)
            writer.write(entry);
    }
}
