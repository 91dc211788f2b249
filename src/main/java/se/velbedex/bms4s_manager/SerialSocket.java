package se.velbedex.bms4s_manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth LE link, over the Nordic UART service: writes go to its RX characteristic, and
 * notifications from its TX characteristic are the data received.
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
class SerialSocket extends BluetoothGattCallback implements SerialService.Socket {
    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** What one write carries at the default MTU of 23. */
    static final int PAYLOAD = 20;

    private final Context context;
    private final BluetoothDevice device;
    private final ArrayDeque<byte[]> pieces = new ArrayDeque<>();
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private boolean connected = false;
    private boolean writing = false;

    SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public void connect(SerialListener listener) throws IOException {
        this.listener = listener;
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null)
            throw new IOException("connectGatt failed");
    }

    @Override
    public void disconnect() {
        listener = null;
        connected = false;
        BluetoothGatt closing = gatt;
        gatt = null;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    /** Splits the data into pieces that fit the link; each is sent once the one before is written. */
    @Override
    public synchronized void write(byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        for (int i = 0; i < data.length; i += PAYLOAD)
            pieces.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PAYLOAD)));
        if (!writing)
            writeNext();
    }

    private synchronized void writeNext() {
        byte[] piece = pieces.poll();
        writing = piece != null;
        if (writing) {
            rx.setValue(piece);
            if (!gatt.writeCharacteristic(rx))
                fail(new IOException("write failed"));
        }
    }

    private void fail(Exception e) {
        SerialListener failed = listener;
        boolean wasConnected = connected;
        disconnect();
        SerialService.Socket.fail(failed, wasConnected, e);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!gatt.discoverServices())
                fail(new IOException("discoverServices failed"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            fail(new IOException(connected ? "disconnected" : "gatt status " + status));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(SERVICE);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            fail(new IOException("no UART service"));
            return;
        }
        rx = service.getCharacteristic(RX);
        BluetoothGattCharacteristic tx = service.getCharacteristic(TX);
        BluetoothGattDescriptor cccd = tx == null ? null : tx.getDescriptor(CCCD);
        if (rx == null || cccd == null || !gatt.setCharacteristicNotification(tx, true)) {
            fail(new IOException("no UART notifications"));
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(cccd))
            fail(new IOException("no UART notifications"));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(new IOException("no UART notifications"));
            return;
        }
        connected = true;
        if (listener != null)
            listener.onSerialConnect();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS)
            fail(new IOException("write failed"));
        else if (connected)
            writeNext();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (listener != null && TX.equals(characteristic.getUuid()))
            listener.onSerialRead(characteristic.getValue());
    }
}
