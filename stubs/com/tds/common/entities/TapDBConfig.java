// Stand-in for the TapTap SDK v3 (common), which no registry serves here: the TapDB part of the
// config; the channel is ignored (nothing reads it back).
package com.tds.common.entities;

public class TapDBConfig {
    public void setChannel(String channel) {
    }
}
