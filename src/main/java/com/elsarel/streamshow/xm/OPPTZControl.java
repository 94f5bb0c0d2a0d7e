/*
 * Builds one pan-tilt preset command for a channel as FunSDK message 1400 under the name
 * OPPTZControl; getSendMsg nests the channel, preset and name in Parameter beside Command and has
 * XmSDK.getSendData wrap them.
 */
package com.elsarel.streamshow.xm;

import com.elsarel.streamshow.XmSDK;

import org.json.JSONObject;

/**
 * A preset command (SetPreset, SetPresetName, ClearPreset, GotoPreset) on a channel.
 */
public class OPPTZControl extends DevCmdGeneral {
    /**
     * Set once in the constructor; a null presetName makes JSONObject.put drop the PresetName key.
     */
    private final String command;
    private final int channel;
    private final int preset;
    private final String presetName;

    public OPPTZControl(String command, int channel, int preset, String presetName) {
        this.command = command;
        this.channel = channel;
        this.preset = preset;
        this.presetName = presetName;
    }

    @Override
    public int getJsonID() {
        return 1400;
    }

    @Override
    public String getConfigName() {
        return "OPPTZControl";
    }

    @Override
    public String getSendMsg() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("Channel", channel);
            parameter.put("Preset", preset);
            parameter.put("PresetName", presetName);
            JSONObject control = new JSONObject();
            control.put("Command", command);
            control.put("Parameter", parameter);
            return XmSDK.getSendData(getConfigName(), "0x1", control);
        } catch (Exception e) {
            return null;
        }
    }
}
