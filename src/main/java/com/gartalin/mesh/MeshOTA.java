/*
 * Sends a firmware image to the connected device over BLE. start reads the file and splits it into
 * 20-byte packets plus a closing 4-byte packet, then a worker thread hands the packets one at a
 * time to a main-looper handler that writes them to the characteristic ending in 1913. The
 * writeDone semaphore links the two: the worker blocks after posting each packet until that
 * write's callback releases it, so only one write is pending at a time. Progress, success and
 * failure reach the OTACallback through the handler, and isException stops the worker after a
 * failed write.
 */
package com.gartalin.mesh;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;
import com.telink.util.ArraysUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class MeshOTA {
    private static final int SEND_OTA_MSG  = 100;
    private static final int START  = 101;
    private static final int UPDATE  = 102;
    private static final int SUCCESS  = 103;
    private static final int FAILED  = 104;
    /**
     * Runs on the main looper, so the BLE writes in sendMsg and the progress, success and failure
     * callbacks all happen on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case SEND_OTA_MSG:
                    sendMsg(msg);
                    break;
                case START:
                    onStart(msg);
                    break;
                case UPDATE:
                    onUpdate(msg);
                    break;
                case SUCCESS:
                    otaCallback.onSuccess();
                    break;
                case FAILED:
                    isException = true;
                    otaCallback.onFailed();
                    break;
            }
        }
    };

    private byte[] firmware;
    private List<byte[]> pktList;
    private BleManager bleManager;
    private static final String MAX_PROGRESS = "maxProgress";
    private static final String PROGRESS = "progress";
    private static final String DATA = "data";
    private OTACallback otaCallback;
    /**
     * Written from the write callbacks and read by the worker thread, hence volatile; once true
     * the worker stops posting and skips SUCCESS.
     */
    private volatile boolean isException = false;
    private final Semaphore writeDone = new Semaphore(0);

    MeshOTA(BleManager bleManager){
        pktList = new ArrayList<>();
        this.bleManager = bleManager;
    }

    /**
     * Returns false only if reading the file fails, and then no OTACallback method is called; true
     * means the transfer has started, not that it succeeded.
     */
    boolean start(String path,OTACallback callback){
        boolean result = false;
        otaCallback = callback;
        try {
            readAndPktFirmware(path);
            startOTA();
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    private void readAndPktFirmware(String path) throws IOException {
        InputStream inputStream = new FileInputStream(path);
        int size = inputStream.available();
        firmware = new byte[size];
        inputStream.read(firmware);
        inputStream.close();
        // An empty file is rejected after the stream is closed, so start returns false for it.
        if (size == 0) {
            throw new IOException("empty firmware file");
        }
        Log.e("readFirmware", ArraysUtils.bytesToHexString(firmware,",  "));
        Log.e("size","size"+size);
        subpkt();
    }

    private void subpkt(){
        if(firmware == null || firmware.length == 0 ){
            Log.e("打包前的验证","------------------------固件未选取------------------------------------");
            return;
        }

        // Worked example: 40 bytes give two full packets (indices 0 and 1), an 8-byte remainder in
        // packet 2, and the end packet, four entries in all.
        int fileIndexNum = firmware.length / 16;
        int lastLen = firmware.length%16;
        pktList.clear();
        for (int i = 0; i < fileIndexNum; i++) {
            byte[] file = firmware;
            // Packet layout: bytes 0-1 the index, low byte first; bytes 2-17 sixteen firmware
            // bytes; bytes 18-19 the CRC of bytes 0-17, low byte first.
            byte[] header = new byte[20];
            System.arraycopy(file,i*16,header,2,16);
            int l = i&0xff;
            int h = i >>8 &0xff ;
            header[0] = (byte)l;
            header[1] = (byte)h;
            int length = crc16(header);
            l = length &0xff;
            h = length>>8&0xff;
            header[18] = (byte)l;//crc16
            header[19] = (byte)h;
            pktList.add(header);
        }
        if(lastLen > 0){
            // The short packet is filled with 0xFF first, so in the 40-byte example bytes 10-17
            // stay 0xFF and are still covered by the CRC.
            byte[] temp = new byte[20];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = (byte)0xFF;
            }
            System.arraycopy(firmware,fileIndexNum*16,temp,2,lastLen);
            int l = fileIndexNum&0xff;
            int h = fileIndexNum >>8 &0xff ;
            temp[0] = (byte)l;
            temp[1] = (byte)h;
            int length = crc16(temp);
            l = length &0xff;
            h = length>>8&0xff;
            temp[18] = (byte)l;//crc16
            temp[19] = (byte)h;
            pktList.add(temp);
        }
        // The end packet holds the packet count, not counting itself, then the CRC of those two
        // bytes; the 0xFF filler in check lies outside the CRC range. With 3 packets it is {0x03,
        // 0x00, crc low, crc high}.
        int totalIndex = pktList.size();
        int num1 = (byte)(totalIndex&0xff);
        int num2 = (byte)(totalIndex >>8 &0xff);
        byte[] check = new byte[4];
        for (int i = 0; i < check.length; i++) {
            check[i] = (byte)0xFF;
        }
        check[0] = (byte)num1;
        check[1] = (byte)num2;
        int length = crc16(check);
        int end1 = (byte)(length &0xff);
        int end2 = (byte)(length>>8&0xff);
        byte[] end = new byte[]{(byte)num1,(byte)num2,(byte)end1,(byte)end2};
        pktList.add(end);
        Log.e("打包","------------------------------------打包完成-----------------------------------");
    }

    /**
     * Covers every byte except the last two, which hold the CRC itself, using reflected polynomial
     * 0xA001, start 0xFFFF and no final XOR, the CRC-16 used by Modbus. Only the low bit of ds is
     * used each round, so sign extension of negative bytes does not change the result.
     */
    private int crc16(byte[] data){
        Log.e("crc16","packet len"+data.length);
        int offset =0x0;
        int POLY[]={0x0000,0xA001};
        int crc =  0xFFFF;
        int ds = 0;
        for (int i = 0; i < data.length - 2; i++) {
            ds = data[i+offset];
            for (int j = 0; j < 8; j++) {
                crc =  (crc >> 1 ^ POLY[(crc ^ ds) & 0x0001]&0xFFFF  );
                ds = ds >> 1;
            }
        }
        return crc;
    }

    private void startOTA(){
        isException = false;
        // Clearing leftover permits keeps a release from an earlier run from letting the worker
        // skip a wait.
        writeDone.drainPermits();
        // Called directly on the calling thread with the count including the end packet, which
        // equals the last progress value reported.
        otaCallback.onStart(pktList.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts one packet at a time, 50 ms apart, and waits for each write to finish.
                for (int i = 0; i < pktList.size(); i++) {
                    if(isException){
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putByteArray(DATA,pktList.get(i));
                    bundle.putInt(PROGRESS,i+1);
                    message.what = SEND_OTA_MSG;
                    message.setData(bundle);
                    handler.sendMessage(message);
                    // Released by sendMsg's write callback on success or failure; a failed write
                    // has already set isException, so the next loop check returns.
                    writeDone.acquireUninterruptibly();
                }
                // Reached once every write has completed; success is reported on the main thread.
                if(!isException){
                    handler.sendEmptyMessage(SUCCESS);
                }
            }
        }).start();
    }

    private void sendMsg(Message msg){
        Bundle bundle = msg.getData();
        byte[] data = bundle.getByteArray(DATA);
        final int progress = bundle.getInt(PROGRESS);
        Log.e("readFirmware", ArraysUtils.bytesToHexString(data,",  "));
        bleManager.writeDevice("4a425453-4720-4d65-7368-204c45441910",
                "4a425453-4720-4d65-7368-204c45441913",
                data, new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        Log.e("writeDevice","success");
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt(PROGRESS,progress);
                        message.what = UPDATE;
                        message.setData(bundle);
                        // UPDATE is queued before the permit is released, so the last packet's
                        // progress reaches the handler ahead of SUCCESS.
                        handler.sendMessage(message);
                        writeDone.release();
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // Set before releasing the worker, so it returns at its next check and
                        // never posts SUCCESS, even when the last packet fails.
                        isException = true;
                        handler.sendEmptyMessage(FAILED);
                        Log.e("writeDevice","false");
                        writeDone.release();
                    }
                });
    }

    private void onStart(Message msg){
        int maxProgress = msg.getData().getInt(MAX_PROGRESS);
        otaCallback.onStart(maxProgress);
    }

    private void onUpdate(Message msg){
        int progress = msg.getData().getInt(PROGRESS);
        Log.e("onUpdate",progress+"");
        otaCallback.onProgressUpdated(progress);
    }

    public interface OTACallback{
        void onStart(int maxInex);
        void onProgressUpdated(int pos);
        void onSuccess();
        void onFailed();
    }
}
