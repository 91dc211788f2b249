package se.velbedex.bms4s_manager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * A started and bound service that owns the Bluetooth socket, so the link outlives the screen. It
 * hands each socket event to the attached listener on the main thread; an event that arrives while
 * no listener is attached is dropped.
 */
public class SerialService extends Service implements SerialListener {

    class SerialBinder extends Binder {
        SerialService getService() {
            return SerialService.this;
        }
    }

    /**
     * What the service needs of a socket: SerialSocket (Bluetooth LE) and SerialSocket2 (classic
     * Bluetooth) both have it.
     */
    interface Socket {
        void connect(SerialListener listener) throws IOException;
        void disconnect();
        void write(byte[] data) throws IOException;

        /** A failure is a connect error before the link was up, and an I/O error after. */
        static void fail(SerialListener listener, boolean connected, Exception e) {
            if (listener == null)
                return;
            if (connected)
                listener.onSerialIoError(e);
            else
                listener.onSerialConnectError(e);
        }
    }

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private SerialListener listener;
    private Socket socket;

    @Override
    public IBinder onBind(Intent intent) {
        return new SerialBinder();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    void attach(SerialListener listener) {
        this.listener = listener;
    }

    void detach() {
        listener = null;
    }

    void connect(SerialSocket socket) throws IOException {
        open(socket);
    }

    void open(Socket socket) throws IOException {
        disconnect();
        this.socket = socket;
        socket.connect(this);
    }

    void disconnect() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    void write(byte[] data) throws IOException {
        if (socket == null)
            throw new IOException("not connected");
        socket.write(data);
    }

    /*
     * SerialListener: called on the socket's thread, passed on on the main thread
     */
    @Override
    public void onSerialConnect() {
        mainLooper.post(() -> { if (listener != null) listener.onSerialConnect(); });
    }

    @Override
    public void onSerialConnectError(Exception e) {
        mainLooper.post(() -> { if (listener != null) listener.onSerialConnectError(e); });
    }

    @Override
    public void onSerialRead(byte[] data) {
        mainLooper.post(() -> { if (listener != null) listener.onSerialRead(data); });
    }

    @Override
    public void onSerialIoError(Exception e) {
        mainLooper.post(() -> { if (listener != null) listener.onSerialIoError(e); });
    }
}
