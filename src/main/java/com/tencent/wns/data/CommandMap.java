/*
 * Keeps one process-wide table that maps full command names such as "wns.login" to short codes
 * such as "$A1", and translates in both directions. getInstance creates the table on its first
 * call under the class lock. The enabled switch is only stored and returned; neither lookup method
 * reads it.
 */
package com.tencent.wns.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommandMap {
    /* 命令字的映射开关，默认为关闭状态 */
    private boolean enabled = false;

    private static CommandMap instance = null;
    /* 命令字映射表 */
    Map commands = new HashMap();

    public synchronized static CommandMap getInstance() {
        if( instance == null ) {
            instance = new CommandMap();
        }
        return instance;
    }

    private CommandMap() {
        if( commands != null ) {
            commands.put("wns.login", "$A1");
            commands.put("wns.deviceReport", "$A2");
            commands.put("wns.logoff", "$A3");
            commands.put("wns.deviceCut", "$A4");
            commands.put("wns.heartbeat", "$A5");
            commands.put("wns.serverlist", "$A7");
            commands.put("wns.speed4test", "$A8");
            commands.put("wns.push.register", "$A9");
            commands.put("wns.pushrsp", "$AA");
            commands.put("wns.logupload", "$AB");
            commands.put("wns.logcontrol", "$AC");
            commands.put("wns.forceReportLog", "$AD");
            commands.put("wns.getconfig", "$AE");
        }
        return;
    }

    /**
     * A name with no entry, or a null name, is returned as given.
     */
    public String getMappedName(String commandName) {
        if ((commands == null) || (commandName == null)) {
            return commandName;
        }
        String lsCommand = (String)commands.get(commandName);
        return lsCommand != null ? lsCommand : commandName;
    }

    // Reverse lookup: finds the command name mapped to the given short code
    public String getKeyForValue(String value) {
        if (commands == null) {
            return value;
        }

        // An input that is already a full name returns at once. Otherwise every entry is scanned
        // and codes match ignoring case, so "$aa" gives "wns.pushrsp". When nothing matches,
        // including for null, the input is returned.
        if (commands.containsKey(value)) {
            return value;
        }

        for (Iterator keyIter = commands.keySet().iterator(); keyIter.hasNext();) {
            String key = (String) keyIter.next();
            String v = (String)commands.get(key);
            if ( (v != null) && (v.equalsIgnoreCase(value)) ) {
                return (key != null ? key : value);
            }
        }

        return value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
