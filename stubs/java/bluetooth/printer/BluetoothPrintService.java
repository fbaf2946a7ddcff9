// Stand-in for the Bluetooth printer-service library the app was built with, which no registry
// serves. It connects to a paired printer over RFCOMM (the serial-port profile) on a worker
// thread and reports to the handler as the app expects: what=1 with arg1 = 0 idle, 2 connecting,
// 3 connected; what=5 connection lost; what=6 unable to connect.
package bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrintService {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothPrintService(Context context, Handler handler) {
        this.handler = handler;
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    private void setState(int state) {
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device) {
        stop();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    synchronized (BluetoothPrintService.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                    setState(STATE_CONNECTED);
                } catch (Exception e) {
                    handler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
                    setState(STATE_NONE);
                }
            }
        }).start();
    }

    public synchronized void write(byte[] data) {
        if (out == null) return;
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
            stop();
        }
    }

    public synchronized void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
