/*
 * Runs a TCP server thread on port 6000 that holds one peer connection at a time and passes each
 * non-empty line read from it to the discovery service. A connection comes either from accept() in
 * run() or from connectToDevice(), and each gets its own ReaderThread and WriterThread sharing
 * that socket. A new connection closes the previous pair first. Outgoing text goes through
 * sendData() into the writer's one-message slot, which the writer thread drains. startServer()
 * starts run(), which opens the listening socket used by stopServer().
 */
package com.zenlerio.jio.jiocore.discoveryservice;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class TransactionServer extends Thread {
  private static final Logging LOG  = Logging.getInstance();
  private static final String  TAG  = "TransactionServer";
  private         ServerSocket mTcpServerSocket = null;
  /**
   * The current connection's thread pair, replaced on every accepted or outgoing connection.
   */
  private         ReaderThread mReaderThread = null;
  private         WriterThread mWriterThread = null;
  
  private JioDiscoveryService mDiscoveryService;
  
  
  TransactionServer(JioDiscoveryService service) {
    mDiscoveryService = service;
  }
  
  class ReaderThread extends Thread {
    static final String TAG          = "ReaderThread";
    private Socket       mClientSocket;
    private BufferedReader mInput;
    
    public ReaderThread(Socket clientSocket) {
      mClientSocket = clientSocket;
      
      try {
        mInput = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));
      } catch (IOException e) {
        LOG.e(TAG, "problem instantiating: " + e.toString());
      }
    }
  
    public void run() {
      LOG.d(TAG, "reading started");
      
      // The loop ends on interrupt, end of stream (readLine returns null) or a read error.
      while (!Thread.currentThread().isInterrupted()) {
        try {
          String in=mInput.readLine();
          if (in == null) {
            break;
          }
          // Empty lines are skipped, so a bare newline from the peer is never forwarded.
          if (in.length() > 0){
            notifyDiscoveryService(in);
          }
        } catch (IOException e) {
          LOG.e(TAG, "run() problem reading: " + e.toString());
          break;
        }
      }
    }
    
    void close() {
      // Interrupting alone does not wake a blocked readLine; closing the stream and socket below
      // makes the pending read fail, which ends the loop.
      interrupt();
      
      try {
        mInput.close();
        mClientSocket.close();
      } catch (IOException e) {
        LOG.e(TAG, "close() problem: " + e.toString());
      }
      
      LOG.d(TAG, "closed");
    }
    
    
  }
  
  private class WriterThread extends Thread {
    static final String TAG = "WriterThread";
    private Socket       mClientSocket;
    private BufferedWriter mOutput;
    /**
     * A single pending message: if send("a") and then send("b") both happen before the thread
     * picks it up, only "b\n" is written.
     */
    private String       mData;
    
    WriterThread(Socket clientSocket) {
      super("WriterThread");
      
      mClientSocket = clientSocket;
      
      try {
        mOutput = new BufferedWriter(new OutputStreamWriter(mClientSocket.getOutputStream()));
      } catch (IOException e) {
        LOG.e(TAG, "problem instantiating: " + e.toString());
      }
    }
  
    public void run() {
      while (!Thread.currentThread().isInterrupted()) {
        String data;
        // Reading and clearing under the same lock as send() keeps a message set between the two
        // steps from being lost.
        synchronized (this) {
          data = mData;
          mData = null;
        }
        if (data != null && data.length() > 0) {
          try {          
            mOutput.write(data);
            mOutput.flush();
            LOG.d(TAG, "written: " + data);
          } catch (IOException e) {
            LOG.e(TAG, "run() problem writing: " + e.toString());
          }
        }  
      }
    }
    
    public synchronized void send(String data) {
      // The newline makes each message one line for the peer's line-based ReaderThread.
      mData = data + '\n';
    }
    
    void close() {
      interrupt();
    
      try {
        mOutput.close();
        mClientSocket.close();
      } catch (IOException e) {
        LOG.e(TAG, "closing() problem: " + e.toString());
      }
      
      LOG.d(TAG, "closed");
    }
  }
  
  public void run() {
    try {
      // Uses the same port that connectToDevice() dials on the peer.
      mTcpServerSocket = new ServerSocket(6000);
      mTcpServerSocket.setSoTimeout(0); // never timeout
      LOG.d(TAG, "tcp server socket opened");
    } catch (IOException e) {
      LOG.e(TAG, "run() problem creating server socket: " + e.toString());
    }
    
    
    while(!Thread.currentThread().isInterrupted()) {
      try {
        // If the server socket could not be created, the thread exits without accepting anything.
        if (mTcpServerSocket == null) {
          LOG.d(TAG, "mTcpServerSocket is null");
          return;
        }
        
        LOG.d(TAG, "waiting to accept connection");
        Socket clientSocket = mTcpServerSocket.accept();
        LOG.d(TAG, "connection accepted");
                
        // Only one peer is kept: the old reader and writer are closed before the new pair starts.
        closeConnection();
        mReaderThread = new ReaderThread(clientSocket);
        mReaderThread.start();
        
        mWriterThread = new WriterThread(clientSocket);
        mWriterThread.start();
      } catch (IOException e) {
        LOG.e(TAG, "run() problem handling incoming request: " + e.toString());
      }
    }
  }
  
  private void closeConnection() {
    if (mReaderThread != null) {
      mReaderThread.close();
    }
    if (mWriterThread != null) {
      mWriterThread.close();
    }
  }
  
  /**
   * Data is dropped when no connection has been made yet.
   */
  void sendData(String jsonString) {
    if (mWriterThread != null) {
      mWriterThread.send(jsonString);
    }
  }
  
  private void notifyDiscoveryService(String msgStr) {
    LOG.i(TAG, "notifyToDiscoveryService(" + msgStr + ")");
    mDiscoveryService.handleTransactionMessageReceived(msgStr);
  }
  
  public void startServer() {
    start();
  }
  
  public void stopServer() {
    interrupt();
    
    if (mReaderThread != null) {
      mReaderThread.close();
    }
    
    if (mWriterThread != null) {
      mWriterThread.close();
    }
    
    try {
      mTcpServerSocket.close();
    } catch (IOException e) {
      LOG.e(TAG, "stopServer() problem closing server socket: " + e.toString());
    }
  }
  
  public void connectToDevice(JioPeerDevice device) {
    try {
      // The socket is opened before closeConnection(), so if connecting fails the existing
      // connection stays in place and the error is only printed.
      Socket clientSocket = new Socket(device.getIPAddress(), 6000);
      
      closeConnection();
      mReaderThread  = new ReaderThread(clientSocket);
      mReaderThread.start();
      
      mWriterThread = new WriterThread(clientSocket);
      mWriterThread.start();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
