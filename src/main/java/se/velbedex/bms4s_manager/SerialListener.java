/*
 * Callbacks for serial connection events: connect, connect failure, received bytes, I/O errors.
 */
package se.velbedex.bms4s_manager;

interface SerialListener {
    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialIoError      (Exception e);
}
