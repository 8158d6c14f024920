/*
 * Holds one device command, a name and id plus a command array that both constructors pad into a
 * new 16-byte array, along with flags for whether it needs user input before sending and whether
 * it can be used.
 */
package com.raltanex.bean;

public class CMDBean {
    private String id;
    private String name;
    private byte[] cmd;
    private boolean needInput = false;
    private boolean canUse = true;

    public CMDBean(String name, String id, byte[] cmd) {
        this.name = name;
        this.id = id;
        // Payloads longer than 16 bytes are rejected with IllegalArgumentException. Shorter ones
        // are zero-padded, so a 5-byte command keeps bytes 0-4 and bytes 5-15 stay zero.
        byte[] data = new byte[16];
        if (cmd.length > 16){
            throw new IllegalArgumentException("不支持的指令");
        }else {
            System.arraycopy(cmd,0,data,0,cmd.length);
        }
        this.cmd = data;
        this.needInput = false;
    }

    public CMDBean(String name, String id, byte[] cmd, boolean needInput) {
        this.name = name;
        this.id = id;
        byte[] data = new byte[16];
        // Only the first 5 bytes at most are kept, and nothing is rejected. An 8-byte command
        // keeps bytes 0-4, and the rest of the 16 stay zero.
        System.arraycopy(cmd,0,data,0,Math.min(cmd.length,5));
        this.cmd = data;
        this.needInput = needInput;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, so callers that write into it change this bean's command.
     */
    public byte[] getCmd() {
        return this.cmd;
    }

    /**
     * Stores the given array as is, without the 16-byte padding or the length check the
     * constructors apply.
     */
    public void setCmd(byte[] cmd) {
        this.cmd = cmd;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

}
