package se.velbedex.bms4s_manager;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * SerialService for classic Bluetooth: the same service, bound under its own binder and connected
 * with a SerialSocket2.
 */
public class SerialService2 extends SerialService {

    class SerialBinder extends Binder {
        SerialService2 getService() {
            return SerialService2.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SerialBinder();
    }

    void connect(SerialSocket2 socket) throws IOException {
        open(socket);
    }
}
