/*
 * Listens for UDP datagrams on a fixed port in a background thread and turns certain 24-byte
 * reports into signal and call status events posted on the default EventBus. onCreate starts the
 * worker thread, and onDestroy stops it by clearing its running flag and closing its socket. The
 * worker keeps the last signal value and status between packets, so each event carries both, even
 * when the packet updated only one.
 */
package com.zalvania.xgate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.xgate.event.SignalStatusEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.greenrobot.eventbus.EventBus;

public class UdpReceiverService extends Service {

  private Thread thread = null;
  /**
   * Port that the socket binds on every local address.
   */
  private static int UDP_PORT = 10002;

  @Override
  public void onCreate() {
    Log.i("@@@", "Service onCreate");

    if (thread != null)
      thread.interrupt();

    thread = new WorkerThread();
    thread.start();
  }

  class WorkerThread extends Thread {
    /**
     * These two fields are volatile because onDestroy writes and reads them on another thread.
     */
    volatile boolean running = true;
    volatile DatagramSocket client_socket = null;
    DatagramPacket receivePacket = null;

    public void run() {
      try {
        int signal = 0;
        String status = "";

        while (running) {

          try {
            if (client_socket == null) {
              InetAddress myOSAddy = InetAddress.getByName("0.0.0.0");
              client_socket = new DatagramSocket(UDP_PORT, myOSAddy);
              client_socket.setReuseAddress(true);
              client_socket.setBroadcast(true);
              // With this timeout, a receive that gets no datagram within 30 seconds throws; the
              // inner catch logs it and the loop tries again without the 4-second pause.
              client_socket.setSoTimeout(30000);
            }
          } catch (Exception e) {
            e.printStackTrace();
            // If the socket could not be created, wait 3 seconds, then retry on the next pass; an
            // interrupt during this sleep ends the thread.
            Thread.sleep(3000);
          }

          Log.d("@@@", UdpReceiverService.this + " client_socket=" + client_socket);
          Log.d("@@@", "receivePacket=" + receivePacket);

          try {
            if (client_socket != null) {
              try {
                Log.d("@@@", "BEFORE RECEIVE");

                WifiManager wManager = (WifiManager) UdpReceiverService.this.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // A multicast lock is held only while one receive is waiting; the finally block
                // releases it even when the receive times out or fails.
                WifiManager.MulticastLock mLock = wManager.createMulticastLock("lock");
                mLock.acquire();

                // The buffer is new on each pass, so bytes a short datagram does not fill stay
                // zero; a longer one is cut to 24 bytes.
                byte[] mesg = new byte[24];
                receivePacket = new DatagramPacket(mesg, mesg.length);
                try {
                  client_socket.receive(receivePacket);
                } finally {
                  mLock.release();
                }

                Log.d("@@@", "GOT PACKET");

                Log.d("@@@@@", "got UDP" + mesg[4]);
                if (mesg[4] == -88) {
                  // signal strength report
                  if (mesg[5] == 0b101101) {
                    // a value of 6 is reported as unregistered (0xFF)
                    if (mesg[12] == 0x06) mesg[12] = (byte) 0xFF;
                    Log.d("@@@@@", "signal --> " + mesg[12] + "/" + mesg[10]);
                    signal = mesg[12];

                    // The byte 0xFF widens to -1, so an unregistered report makes signal -1 and
                    // matches here.
                    if (signal == (byte) 0xFF) status = "unreg";
                    else if (status.indexOf("unreg") != -1) {
                      Log.d("@@@@@", "Clearing status");
                      status = "";
                    }
                  }

                  // call state report
                  if (mesg[5] == 0b100111) {
                    if (mesg[11] == 0) {
                      Log.d("@@@@@", "status Idle\n");
                      status = "idle";
                    } else {
                      // If byte 13 is neither 0 nor 1, the status from the previous report is
                      // kept.
                      if (mesg[13] == 0) {
                        Log.d("@@@@@", "status Voice\n");
                        status = "voice";
                      }
                      if (mesg[13] == 1) {
                        Log.d("@@@@@", "status Data\n");
                        status = "data";
                      }
                    }
                  }

                  // Events are posted only for packets whose byte 4 matches, and they carry the
                  // stored values; an idle call report, for example, sends the last signal with
                  // "idle".
                  EventBus.getDefault().post(new SignalStatusEvent(signal, status));
                }

                // Pauses 4 seconds after each received packet.
                Thread.sleep(4000);
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              Log.d("@@@", "NO SOCKET, sleeping");
            }
          } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(2000);
          }
        }
      } catch (InterruptedException e) {
        running = false;
      }
      Log.d("@@@", "end thread");
    }
  }

  private void scan() {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("@@@", "Service onStartCommand");

    // The system does not restart this service on its own after killing it.
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.i("@@@", "Service onBind");
    // Binding is not offered, so clients can only start the service.
    return null;
  }

  @Override
  public void onDestroy() {
    Log.i("@@@", "Service onDestroy");
    // Closing the socket ends a pending receive, so the loop sees running at once.
    WorkerThread worker = (WorkerThread) thread;
    worker.running = false;
    // The socket may still be null if it was never created.
    if (worker.client_socket != null) worker.client_socket.close();
  }
}
