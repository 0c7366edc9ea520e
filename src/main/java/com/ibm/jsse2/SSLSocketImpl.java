/*
 * Implements a TLS socket over a plain or wrapped TCP socket, driven by a state machine that moves
 * from initial through handshake, established, renegotiation, error and closed states. Outgoing
 * records go through writeRecord, which holds back application data until the handshake is done
 * and then MACs, encrypts and sends under ioLock. Incoming records go through processTraffic under
 * readLock, which decrypts, checks the MAC and dispatches by content type to cipher change,
 * handshake, alert or application-data handling. A handshaker built by createHandshaker
 * (ExtendedState for servers, BasicState for clients) is fed handshake records and, once done,
 * hands back the session. Failures funnel into terminateWithAlert, which keeps the first
 * exception, sends a fatal alert and closes the socket; orderly shutdown goes through closeImpl
 * and close_notify.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * Every call that touches the transport first tests self == this: when true it uses the inherited
 * socket methods, otherwise it goes through self, as a layered socket does.
 */
public final class SSLSocketImpl extends BaseSSLSocket {
  /**
   * The numeric order of the state codes matters: tests such as state < STATE_ERROR, state >=
   * STATE_CLOSE_WAIT and state < STATE_CLOSED treat every state past a threshold alike, so any new
   * state must keep this order.
   */
  private static final int STATE_INITIAL = 0;
  
  private static final int STATE_IN_HANDSHAKE = 1;
  
  private static final int STATE_ESTABLISHED = 2;
  
  /**
   * Entered from ESTABLISHED when a new handshake begins; application data is still read and
   * written in this state.
   */
  private static final int STATE_RENEGOTIATING = 3;
  
  /**
   * Set by terminateWithAlert before the fatal alert is written; it sits below CLOSE_WAIT, so
   * writeAlertRecord still sends that alert.
   */
  private static final int STATE_ERROR = 4;
  
  /**
   * close_notify has been sent: incoming application data is still accepted, but writeRecord
   * refuses outgoing application data.
   */
  private static final int STATE_CLOSE_WAIT = 5;
  
  private static final int STATE_CLOSED = 6;
  
  /**
   * Set only by close(); isClosed reports only this state, and the internal close paths keep it
   * instead of lowering it to CLOSED.
   */
  private static final int STATE_APP_CLOSED = 7;
  
  private int state;
  
  /**
   * True from a ChangeCipherSpec record until the next handshake record; the handshaker is told of
   * it, and application data arriving in between is rejected.
   */
  private boolean ccsReceived;
  
  /**
   * First fatal failure on this connection; once set, later alerts do not replace it, and
   * writeRecord and isAtEnd report it.
   */
  private SSLException closeException;
  
  /**
   * Holds one of the CLIENT_AUTH_ constants; only a server-side handshaker receives it.
   */
  private byte clientAuthMode;
  
  private boolean serverMode;
  
  private CipherSuiteList enabledCipherSuites;
  
  static final byte CLIENT_AUTH_NONE = 0;
  
  static final byte CLIENT_AUTH_WANT = 1;
  
  static final byte CLIENT_AUTH_NEED = 2;
  
  private boolean enableSessionCreation = true;
  
  private String peerHost;
  
  /**
   * For a layered socket, decides whether closing this socket also closes the wrapped one; when
   * false, a self-initiated close drains input instead.
   */
  private boolean autoClose = true;
  
  private AccessControlContext accessControlContext;
  
  private String applicationProtocol = null;
  
  /**
   * Held by beginHandshake, so only one thread drives the initial handshake; other threads block
   * here and then see the state it left behind.
   */
  private final Object stateLock = new Object();
  
  /**
   * Serializes record writes and guards the write cipher; close_notify takes it with tryLock so a
   * closing thread cannot wait forever behind a stuck writer.
   */
  final ReentrantLock ioLock = new ReentrantLock();
  
  /**
   * Serializes record reads and guards the read cipher.
   */
  private final Object readLock = new Object();
  
  /**
   * Record buffer for reads made outside the application input stream, by beginHandshake and
   * drainInput; created lazily and set back to null afterwards.
   */
  private InputRecord handshakeRecord;
  
  /**
   * The specs and ciphers start as the NULL values and are replaced by changeReadCipher and
   * changeWriteCipher; checkRenegotiation skips NULL_SPEC.
   */
  private CipherSpec readSpec;
  
  private CipherSpec writeSpec;
  
  private RecordCipher readCipher;
  
  private RecordCipher writeCipher;
  
  private ProtocolContext context;
  
  private SSLSessionImpl session;
  
  /**
   * Non-null only while a handshake is set up or running; it is set to null when the handshake
   * finishes or is invalidated.
   */
  HandshakeState handshaker;
  
  private volatile SSLSessionImpl handshakeSession;
  
  private SecurityParameters connectionState;
  
  private boolean resetPending;
  
  /**
   * Copies of Finished message data supplied by the handshaker through the setters; all three are
   * cleared when the connection closes.
   */
  private byte[] finishedClient;
  
  private byte[] finishedServer;
  
  private byte[] finishedOther;
  
  /**
   * Maps each listener to the AccessControlContext captured when it was added; set to null when
   * emptied, so completion then skips notification.
   */
  private HashMap handshakeListeners;
  
  private InputStream inStream;
  
  private OutputStream outStream;
  
  private AppInputStream appInput;
  
  private AppOutputStream appOutput;
  
  private ProtocolList enabledProtocols;
  
  private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
  
  private static final Debug debug;
  
  /**
   * True until the first application data record is written under the current write cipher; while
   * true, needsRecordSplit returns false.
   */
  private boolean awaitingAppData = true;
  
  /**
   * Set by the static initializer from a system property; true when the property is absent.
   */
  static boolean compatibilityMode;
  
  private static final String[] messages;
  
  /**
   * Client constructors store the peer host for later lookup and connect at once; connect prepares
   * streams and a handshaker, but no handshake bytes move yet.
   */
  SSLSocketImpl(ProtocolContext protocolContext, String host, int port) throws IOException, UnknownHostException {
    this.peerHost = host;
    initSocket(protocolContext, false);
    connect(new InetSocketAddress(host, port), 0);
  }
  
  SSLSocketImpl(ProtocolContext protocolContext, InetAddress address, int port) throws IOException {
    initSocket(protocolContext, false);
    connect(new InetSocketAddress(address, port), 0);
  }
  
  /**
   * Binding before connecting makes the connection use the given local address and port.
   */
  SSLSocketImpl(ProtocolContext protocolContext, String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
    this.peerHost = host;
    initSocket(protocolContext, false);
    bind(new InetSocketAddress(localAddress, localPort));
    connect(new InetSocketAddress(host, port), 0);
  }
  
  SSLSocketImpl(ProtocolContext protocolContext, InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    initSocket(protocolContext, false);
    bind(new InetSocketAddress(localAddress, localPort));
    connect(new InetSocketAddress(address, port), 0);
  }
  
  /**
   * Server-side constructor: the cipher suites and protocols are assigned after initSocket because
   * initSocket overwrites both with defaults; no connection is made, so the state stays INITIAL
   * until prepareStreams runs.
   */
  SSLSocketImpl(ProtocolContext protocolContext, boolean serverMode, CipherSuiteList cipherSuites, byte clientAuthMode, boolean enableSessionCreation, ProtocolList protocols) throws IOException {
    this.clientAuthMode = clientAuthMode;
    this.enableSessionCreation = enableSessionCreation;
    initSocket(protocolContext, serverMode);
    this.enabledCipherSuites = cipherSuites;
    this.enabledProtocols = protocols;
  }
  
  /**
   * Leaves the socket unconnected in INITIAL; connect must be called before any stream is handed
   * out.
   */
  SSLSocketImpl(ProtocolContext protocolContext) {
    initSocket(protocolContext, false);
  }
  
  /**
   * Wraps a socket that is already connected, so an unconnected one is rejected and streams are
   * prepared at once instead of connecting.
   */
  SSLSocketImpl(ProtocolContext protocolContext, Socket socket, String host, int port, boolean autoClose) throws IOException {
    super(socket);
    if (!socket.isConnected())
      throw new SocketException(messages[54]); 
    this.peerHost = host;
    initSocket(protocolContext, false);
    this.autoClose = autoClose;
    prepareStreams();
  }
  
  /**
   * Puts the socket in INITIAL with null ciphers, the null session and default suites and
   * protocols; the role flag stored here decides which handshaker createHandshaker builds.
   */
  private void initSocket(ProtocolContext protocolContext, boolean serverMode) {
    this.context = protocolContext;
    this.session = SSLSessionImpl.NULL_SESSION;
    this.handshakeSession = null;
    this.serverMode = serverMode;
    this.state = STATE_INITIAL;
    this.readCipher = RecordCipher.NULL_CIPHER;
    this.readSpec = CipherSpec.NULL_SPEC;
    this.writeCipher = RecordCipher.NULL_CIPHER;
    this.writeSpec = CipherSpec.NULL_SPEC;
    this.enabledCipherSuites = CipherSuiteList.getDefault();
    this.enabledProtocols = new ProtocolList(this.context.defaultProtocols);
    this.handshakeRecord = null;
    this.accessControlContext = AccessController.getContext();
    this.appInput = new AppInputStream(this);
    this.appOutput = new AppOutputStream(this);
  }
  
  /**
   * Only a socket that is not layered may connect, and only to an InetSocketAddress; after
   * connecting, prepareStreams moves the state to IN_HANDSHAKE.
   */
  public void connect(SocketAddress address, int timeout) throws IOException {
    if (this.self != this)
      throw new SocketException(messages[65]); 
    if (!(address instanceof InetSocketAddress))
      throw new SocketException(messages[64]); 
    super.connect(address, timeout);
    prepareStreams();
  }
  
  /**
   * Takes raw streams from the inherited socket or from self, then createHandshaker turns INITIAL
   * into IN_HANDSHAKE with a fresh handshaker.
   */
  void prepareStreams() throws IOException {
    if (this.self == this) {
      this.inStream = super.getInputStream();
      this.outStream = super.getOutputStream();
    } else {
      this.inStream = this.self.getInputStream();
      this.outStream = this.self.getOutputStream();
    } 
    createHandshaker();
  }
  
  /**
   * Synchronized on this, the same monitor used wherever the state field is written directly.
   */
  private synchronized int getState() {
    return this.state;
  }
  
  private synchronized void setState(int state) {
    this.state = state;
  }
  
  AccessControlContext getAccessControlContext() {
    return this.accessControlContext;
  }
  
  void writeRecord(OutputRecord record) throws IOException {
    // Application data (content type 23) waits for the handshake: in IN_HANDSHAKE the calling
    // thread runs the handshake itself and checks again, in ERROR sendAlert throws, and closing
    // states throw the stored failure or a SocketException. Other content types skip this loop.
    waitForHandshake: while (record.contentType() == 23) {
      switch (getState()) {
        case STATE_IN_HANDSHAKE:
          beginHandshake();
          continue;
        case STATE_ESTABLISHED:
        case STATE_RENEGOTIATING:
          break waitForHandshake;
        case STATE_CLOSE_WAIT:
        case STATE_CLOSED:
        case STATE_APP_CLOSED:
          if (this.closeException != null)
            throw this.closeException; 
          throw new SocketException(messages[18]);
        case STATE_ERROR:
          sendAlert((byte)0, messages[14]);
          continue;
        default:
          throw new SSLProtocolException(messages[16]);
      } 
    } 
    if (record.isEmpty())
      return; 
    // A close_notify alert takes ioLock with tryLock, waiting up to SO_LINGER seconds when linger
    // is set and not at all otherwise, so a closing thread is not held by a blocked writer.
    if (record.isAlert((byte)0)) {
      if (getSoLinger() >= 0) {
        // Thread.interrupted clears the flag so tryLock does not fail at once; the flag is set
        // again afterwards if it was set or an interrupt arrived while waiting.
        boolean interrupted = Thread.interrupted();
        try {
          if (this.ioLock.tryLock(getSoLinger(), TimeUnit.SECONDS)) {
            try {
              processRecord(record);
            } finally {
              this.ioLock.unlock();
            } 
          } else {
            // When the lock cannot be had, a layered socket without autoClose is torn down with
            // description -1, which terminateWithAlert takes as sending no alert; otherwise the
            // failure is only logged, and on TLS 1.0 or older the session is invalidated.
            SSLException failure = new SSLException(messages[15]);
            if (this.self != this && !this.autoClose) {
              sendAlertWithCause((byte)-1, failure);
            } else if (debug != null && Debug.isOn(messages[11])) {
              System.out.println(currentThreadName() + messages[13] + failure);
            } 
            if (this.protocolVersion.code <= ProtocolVersion.TLS10.code)
              this.session.invalidate(); 
          } 
        } catch (InterruptedException e) {
          interrupted = true;
        } 
        if (interrupted)
          Thread.currentThread().interrupt(); 
      } else if (this.ioLock.tryLock()) {
        try {
          processRecord(record);
        } finally {
          this.ioLock.unlock();
        } 
      } else {
        SSLException failure = new SSLException(messages[17]);
        if (this.self != this && !this.autoClose) {
          sendAlertWithCause((byte)-1, failure);
        } else if (debug != null && Debug.isOn(messages[11])) {
          System.out.println(currentThreadName() + messages[13] + failure);
        } 
        if (this.protocolVersion.code <= ProtocolVersion.TLS10.code)
          this.session.invalidate(); 
      } 
    } else {
      // Every other record waits for ioLock without a time limit.
      this.ioLock.lock();
      try {
        processRecord(record);
      } finally {
        this.ioLock.unlock();
      } 
    } 
  }
  
  /**
   * Adds the MAC before encrypting, using the current write spec and cipher, then sends; callers
   * hold ioLock, so a cipher change cannot slip in between these steps.
   */
  private void processRecord(OutputRecord record) throws IOException {
    record.addMac(this.writeSpec);
    record.encrypt(this.writeCipher);
    record.send(this.outStream);
    if (this.state < STATE_ERROR)
      checkRenegotiation(this.writeSpec, record.contentType()); 
    // The first application record sent under a write cipher clears the flag; changeWriteCipher
    // sets it again.
    if (this.awaitingAppData && record.contentType() == 23)
      this.awaitingAppData = false; 
  }
  
  /**
   * Splitting applies only when all four hold: TLS 1.0 or older, a block cipher for writing, an
   * application record already sent under that cipher, and the configuration flag on. For example
   * a TLS 1.2 connection always gets false.
   */
  boolean needsRecordSplit() {
    this.ioLock.lock();
    try {
      return (this.protocolVersion.code <= ProtocolVersion.TLS10.code && this.writeCipher.isBlockCipher() && !this.awaitingAppData && SSLConfig.enableRecordSplitting);
    } finally {
      this.ioLock.unlock();
    } 
  }
  
  /**
   * Called with the application input record; finishes a pending initial handshake first, then
   * reads until an application data record arrives.
   */
  void readDataRecord(InputRecord record) throws IOException {
    if (getState() == STATE_IN_HANDSHAKE)
      beginHandshake(); 
    processTraffic(record, true);
  }
  
  /**
   * Reads one record per loop pass under readLock until there is something to return: an
   * application data record when readAppData is true, or the state reaching ESTABLISHED after a
   * handshake record when it is false. Alerts, ChangeCipherSpec and other handshake records are
   * consumed inside the loop. In CLOSED, ERROR or APP_CLOSED the record is closed and nothing is
   * read.
   */
  private void processTraffic(InputRecord record, boolean readAppData) throws IOException {
    synchronized (this.readLock) {
      while (true) {
        int current = getState();
        if (current != STATE_CLOSED && current != STATE_ERROR && current != STATE_APP_CLOSED) {
          try {
            // Cleared before each read so a record that fails midway is never taken as valid
            // application data.
            record.setAppDataValid(false);
            record.readFrom(this.inStream, this.outStream);
          } catch (SSLProtocolException e) {
            try {
              sendAlertWithCause((byte)10, e);
            } catch (IOException ignored) {}
            throw e;
          } catch (EOFException e) {
            boolean handshaking = (getState() <= STATE_IN_HANDSHAKE);
            boolean fatal = (this.requireCloseNotify || handshaking);
            if (debug != null && Debug.isOn(messages[11]))
              System.out.println(currentThreadName() + messages[37] + (fatal ? messages[36] : messages[35])); 
            if (fatal) {
              SSLException failure;
              if (handshaking) {
                failure = new SSLHandshakeException(messages[34]);
              } else {
                failure = new SSLProtocolException(messages[33]);
              } 
              failure.initCause(e);
              throw failure;
            } 
            closeImpl(false);
            continue;
          } 
          try {
            // On bad padding the MAC is still checked, then the connection ends with
            // handshake_failure (40) for handshake records or bad_record_mac (20) for others;
            // terminateWithAlert never returns normally.
            record.decrypt(this.readCipher);
          } catch (BadPaddingException e) {
            record.checkMac(this.readSpec);
            terminateWithAlert((record.contentType() == 22) ? (byte)40 : (byte)20, messages[32], e);
          } 
          // A MAC failure ends the connection with the same alert choice as bad padding; sendAlert
          // does not return.
          if (!record.checkMac(this.readSpec))
            if (record.contentType() == 22) {
              sendAlert((byte)40, messages[31]);
            } else {
              sendAlert((byte)20, messages[30]);
            }  
          // Content handling runs under the object monitor, the same one used by getState,
          // setState and terminateWithAlert, so state changes here are atomic with respect to
          // them.
          synchronized (this) {
            switch (record.contentType()) {
              case 20:
                // A ChangeCipherSpec is valid only during a handshake and must be exactly one byte
                // of value 1; anything else ends the connection with unexpected_message (10).
                if ((this.state != STATE_IN_HANDSHAKE && this.state != STATE_RENEGOTIATING) || record.available() != 1 || record.read() != 1)
                  sendAlert((byte)10, messages[39] + this.state); 
                changeReadCipher();
                this.ccsReceived = true;
                continue;
              case 22:
                // In ESTABLISHED this makes createHandshaker start a renegotiation asked for by
                // the peer; in IN_HANDSHAKE or RENEGOTIATING the current handshaker is kept.
                createHandshaker();
                // A renegotiation activates the handshaker with the version already negotiated;
                // the initial handshake passes null.
                if (!this.handshaker.isActivated())
                  if (this.state == STATE_RENEGOTIATING) {
                    this.handshaker.activate(this.protocolVersion);
                  } else {
                    this.handshaker.activate(null);
                  }  
                this.handshaker.process(record, this.ccsReceived);
                this.ccsReceived = false;
                // An invalidated handshaker is dropped, and a renegotiation falls back to
                // ESTABLISHED with the old session kept.
                if (this.handshaker.invalidated) {
                  this.handshaker = null;
                  if (this.state == STATE_RENEGOTIATING)
                    this.state = STATE_ESTABLISHED; 
                } else if (this.handshaker.isDone()) {
                  this.session = this.handshaker.getSession();
                  this.connectionState = this.session.getSecurityParameters();
                  this.handshakeSession = null;
                  this.handshaker = null;
                  this.state = STATE_ESTABLISHED;
                  if (this.handshakeListeners != null) {
                    HandshakeCompletedEvent handshakeCompletedEvent = new HandshakeCompletedEvent(this, this.session);
                    (new HandshakeNotifier(new HashMap<Object, Object>(this.handshakeListeners).entrySet(), handshakeCompletedEvent)).start();
                  } 
                } 
                // Stop once the handshake is done unless application data was asked for
                if (!readAppData && this.state == STATE_ESTABLISHED)
                  break; 
                continue;
              case 21:
                handleIncomingRecord(record);
                continue;
              case 23:
                // Application data is accepted only after the first handshake, including during
                // renegotiation and after close_notify was sent, never just after a
                // ChangeCipherSpec, and never when only the handshake was asked for.
                if (this.state != STATE_ESTABLISHED && this.state != STATE_RENEGOTIATING && this.state != STATE_CLOSE_WAIT)
                  throw new SSLProtocolException(messages[42] + this.state); 
                if (this.ccsReceived)
                  throw new SSLProtocolException(messages[41]); 
                if (!readAppData)
                  throw new SSLException(messages[40]); 
                record.setAppDataValid(true);
                break;
              default:
                // Unknown content types are logged and skipped; the loop reads the next record.
                if (debug != null && Debug.isOn(messages[11]))
                  System.out.println(currentThreadName() + messages[38] + record
                      .contentType()); 
                continue;
            } 
            // Only records that end the loop reach this point: application data, or a handshake
            // record that finished the handshake.
            if (this.state < STATE_ERROR)
              checkRenegotiation(this.readSpec, record.contentType()); 
          } 
          return;
        } 
        record.close();
        return;
      } 
    } 
  }
  
  /**
   * Does nothing after an error or before keys exist (NULL_SPEC). An exhausted spec ends the
   * connection with handshake_failure (40); a spec asking for renegotiation starts a new
   * handshake, but only on records other than handshake records.
   */
  private void checkRenegotiation(CipherSpec spec, byte contentType) throws IOException {
    if (this.state >= STATE_ERROR || spec == CipherSpec.NULL_SPEC)
      return; 
    if (spec.isExhausted()) {
      if (debug != null && Debug.isOn(messages[11]))
        System.out.println(currentThreadName() + messages[70] + messages[69]); 
      sendAlert((byte)40, messages[68]);
    } 
    if (contentType != 22)
      if (spec.needsRenegotiation()) {
        if (debug != null && Debug.isOn(messages[11]))
          System.out.println(currentThreadName() + messages[72] + messages[71]); 
        startHandshake();
      }  
  }
  
  AppInputStream getAppInput() {
    return this.appInput;
  }
  
  AppOutputStream getAppOutput() {
    return this.appOutput;
  }
  
  /**
   * INITIAL becomes IN_HANDSHAKE and ESTABLISHED becomes RENEGOTIATING, each with a new
   * role-specific handshaker; while a handshake is under way the current one is kept, and any
   * error or closing state throws IllegalStateException.
   */
  private void createHandshaker() {
    boolean renegotiating;
    switch (this.state) {
      case STATE_INITIAL:
      case STATE_ESTABLISHED:
        if (this.state == STATE_INITIAL) {
          this.state = STATE_IN_HANDSHAKE;
        } else {
          this.state = STATE_RENEGOTIATING;
        } 
        renegotiating = false;
        if (this.state == STATE_RENEGOTIATING) {
          renegotiating = true;
          if (debug != null && Debug.isOn(messages[11]))
            System.out.println(currentThreadName() + messages[58]); 
        } 
        // Only the server handshaker receives the client authentication mode.
        if (this.serverMode) {
          this.handshaker = new ExtendedState(this, this.context, this.enabledProtocols, this.clientAuthMode, this.protocolVersion, (this.state == STATE_IN_HANDSHAKE), renegotiating);
        } else {
          this.handshaker = new BasicState(this, this.context, this.enabledProtocols, this.protocolVersion, (this.state == STATE_IN_HANDSHAKE), renegotiating);
        } 
        // Suite choice: a client's first handshake in compatibility mode gets the forCompatibility
        // list; a renegotiation whose list holds RENEGOTIATION_SUITE gets forRenegotiation; every
        // other case gets the full list. For example a server that is renegotiating without that
        // suite gets the full list.
        if (!this.serverMode && compatibilityMode && !renegotiating) {
          this.handshaker.enabledSuites = this.enabledCipherSuites.forCompatibility();
        } else if (renegotiating && this.enabledCipherSuites.contains(CipherSuite.RENEGOTIATION_SUITE)) {
          this.handshaker.enabledSuites = this.enabledCipherSuites.forRenegotiation();
        } else {
          this.handshaker.enabledSuites = this.enabledCipherSuites;
        } 
        this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
        return;
      case STATE_RENEGOTIATING:
      case STATE_IN_HANDSHAKE:
        return;
    } 
    throw new IllegalStateException(messages[59]);
  }
  
  /**
   * Drives the initial handshake to completion on the calling thread; the state is checked again
   * under stateLock, so a thread that waited here while another finished does nothing.
   */
  private void beginHandshake() throws IOException {
    synchronized (this.stateLock) {
      if (getState() == STATE_IN_HANDSHAKE) {
        activateHandshake();
        if (this.handshakeRecord == null) {
          this.handshakeRecord = new InputRecord();
          // The new record takes the hash and version of the application input record.
          this.handshakeRecord.setHash(this.appInput.record.getHash());
          this.handshakeRecord.setVersion(this.appInput.record.getVersion());
          this.handshakeRecord.enableChecks();
        } 
        // readAppData is false, so processTraffic returns once the state is ESTABLISHED and throws
        // if application data arrives first.
        processTraffic(this.handshakeRecord, false);
        this.handshakeRecord = null;
      } 
    } 
  }
  
  /**
   * For the initial handshake this blocks until it completes; on an established connection it only
   * starts a renegotiation and returns.
   */
  public void startHandshake() throws IOException {
    doHandshake(true);
  }
  
  /**
   * Refuses closed connections, then runs or starts the handshake; any failure goes to
   * handleErrorInternal, where rethrowInterrupts decides whether a timeout is just rethrown or
   * tears the connection down.
   */
  private void doHandshake(boolean rethrowInterrupts) throws IOException {
    checkConnectionState();
    try {
      if (getState() == STATE_IN_HANDSHAKE) {
        beginHandshake();
      } else {
        activateHandshake();
      } 
    } catch (Exception exception) {
      handleErrorInternal(exception, rethrowInterrupts);
    } 
  }
  
  /**
   * INITIAL (not connected) and any error or closing state throw; ESTABLISHED builds a
   * renegotiation handshaker; RENEGOTIATING returns because a handshake is already running.
   */
  private synchronized void activateHandshake() throws IOException {
    switch (this.state) {
      case STATE_INITIAL:
        throw new SocketException(messages[45]);
      case STATE_ESTABLISHED:
        createHandshaker();
        break;
      case STATE_RENEGOTIATING:
        return;
      default:
        throw new SocketException(messages[44]);
      case STATE_IN_HANDSHAKE:
        break;
    } 
    if (!this.handshaker.isActivated()) {
      if (this.state == STATE_RENEGOTIATING) {
        this.handshaker.activate(this.protocolVersion);
      } else {
        this.handshaker.activate(null);
      } 
      // A client handshaker is always kickstarted; a server one only when renegotiating, and then
      // its output is flushed at once.
      if (this.handshaker instanceof BasicState) {
        this.handshaker.kickstart();
      } else if (this.state != STATE_IN_HANDSHAKE) {
        this.handshaker.kickstart();
        this.handshaker.output.flush();
      } 
    } 
  }
  
  /**
   * True only after close(); an internal close or a failure leaves the state CLOSED or ERROR, for
   * which this returns false.
   */
  public boolean isClosed() {
    return (getState() == STATE_APP_CLOSED);
  }
  
  /**
   * Returns false while the connection can still carry data, true for CLOSED or ERROR with no
   * stored failure, and throws for INITIAL, APP_CLOSED or when a failure is stored, wrapping that
   * failure as the cause.
   */
  boolean isAtEnd() throws IOException {
    switch (getState()) {
      case STATE_INITIAL:
        throw new SocketException(messages[57]);
      case STATE_APP_CLOSED:
        throw new SocketException(messages[56]);
      case STATE_IN_HANDSHAKE:
      case STATE_ESTABLISHED:
      case STATE_RENEGOTIATING:
      case STATE_CLOSE_WAIT:
        return false;
    } 
    if (this.closeException == null)
      return true; 
    IOException failure = new SSLException(messages[63] + this.closeException);
    failure.initCause(this.closeException);
    throw failure;
  }
  
  /**
   * Passes only for IN_HANDSHAKE, ESTABLISHED and RENEGOTIATING; CLOSE_WAIT and ended connections
   * throw.
   */
  void checkConnectionState() throws IOException {
    if (!isAtEnd() && getState() != STATE_CLOSE_WAIT)
      return; 
    throw new SocketException(messages[43]);
  }
  
  /**
   * Always closes the transport, the wrapped socket included, whatever autoClose says.
   */
  protected void closeSocket() throws IOException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[12]); 
    if (this.self == this) {
      super.close();
    } else {
      this.self.close();
    } 
  }
  
  /**
   * Unlike closeSocket this respects autoClose: a layered socket that must stay open is left
   * alone, and when the close came from this side the input is drained until the peer's close
   * arrives.
   */
  private void closeInternal(boolean selfInitiated) throws IOException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[47]); 
    if (this.self == this) {
      super.close();
    } else if (this.autoClose) {
      this.self.close();
    } else if (selfInitiated) {
      drainInput(false);
    } 
  }
  
  /**
   * State becomes APP_CLOSED only after closeImpl returns, so a failing closeImpl leaves isClosed
   * false.
   */
  public void close() throws IOException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[46]); 
    closeImpl(true);
    setState(STATE_APP_CLOSED);
  }
  
  /**
   * Sends close_notify once and moves to CLOSE_WAIT, then closes the transport. selfInitiated is
   * true for close() and false when the peer closed or the stream ended.
   */
  private void closeImpl(boolean selfInitiated) throws IOException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[53] + selfInitiated + ""); 
    int current = getState();
    boolean socketClosed = false;
    Throwable failure = null;
    try {
      // Every exit, including the early returns, runs the finally block, which sets CLOSED unless
      // APP_CLOSED; for example closing a socket still in INITIAL leaves it CLOSED.
      switch (current) {
        case STATE_INITIAL:
        case STATE_CLOSED:
        case STATE_APP_CLOSED:
          return;
        case STATE_ERROR:
          closeSocket();
          return;
        default:
          int latest;
          synchronized (this) {
            latest = getState();
            if (latest == STATE_CLOSED || latest == STATE_ERROR || latest == STATE_APP_CLOSED)
              break; 
            // If close_notify cannot be sent, the state becomes ERROR and the transport is closed
            // right away; the failure is kept and rethrown later only if it is unchecked.
            if (latest != STATE_CLOSE_WAIT)
              try {
                sendWarning((byte)0);
                this.state = STATE_CLOSE_WAIT;
              } catch (Throwable thrown) {
                this.state = STATE_ERROR;
                failure = thrown;
                socketClosed = true;
                closeInternal(selfInitiated);
              }  
          } 
          // Another thread sent close_notify first: a close coming from the peer side returns,
          // while an application close waits until that thread sets CLOSED or APP_CLOSED.
          if (latest == STATE_CLOSE_WAIT) {
            if (debug != null && Debug.isOn(messages[11]))
              System.out.println(currentThreadName() + messages[52] + getState()); 
            if (!selfInitiated)
              return; 
            // Another thread is closing; wait until it has finished
            synchronized (this) {
              // Woken by notifyAll in the finally block of the closing thread; interrupts are
              // ignored so the wait ends only at a closed state.
              while (this.state < STATE_CLOSED) {
                try {
                  wait();
                } catch (InterruptedException e) {}
              } 
            } 
            if (debug != null && Debug.isOn(messages[11]))
              System.out.println(currentThreadName() + messages[51] + getState()); 
            return;
          } 
          if (!socketClosed) {
            socketClosed = true;
            closeInternal(selfInitiated);
          } 
          return;
      } 
    } finally {
      synchronized (this) {
        this.state = (this.state == STATE_APP_CLOSED) ? STATE_APP_CLOSED : STATE_CLOSED;
        notifyAll();
      } 
      // Key material and Finished data are dropped only when this call itself closed the
      // transport.
      if (socketClosed) {
        this.readSpec.dispose();
        this.writeSpec.dispose();
        this.connectionState = null;
        this.resetPending = false;
        this.finishedClient = null;
        this.finishedServer = null;
        this.finishedOther = null;
        clearCipherState();
      } 
      if (failure != null) {
        if (failure instanceof Error)
          throw (Error)failure; 
        if (failure instanceof RuntimeException)
          throw (RuntimeException)failure; 
      } 
    } 
  }
  
  /**
   * Reads and handles records until the state is CLOSED, ERROR or APP_CLOSED, so the peer's
   * close_notify is taken in; timeouts are logged and reading goes on, and other I/O errors end
   * the drain and are rethrown only when rethrow is true.
   */
  void drainInput(boolean rethrow) throws IOException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[50] + getState()); 
    try {
      int current;
      while (true) {
        current = getState();
        if (current != STATE_CLOSED && current != STATE_ERROR && current != STATE_APP_CLOSED) {
          if (this.handshakeRecord == null)
            this.handshakeRecord = new InputRecord(); 
          try {
            processTraffic(this.handshakeRecord, true);
          } catch (SocketTimeoutException e) {
            if (debug != null && Debug.isOn(messages[11]))
              System.out.println(currentThreadName() + messages[49] + e); 
          } 
          continue;
        } 
        break;
      } 
      this.handshakeRecord = null;
    } catch (IOException e) {
      if (debug != null && Debug.isOn(messages[11]))
        System.out.println(currentThreadName() + messages[48] + e); 
      if (rethrow)
        throw e; 
    } 
  }
  
  /**
   * Each cipher is released under its own lock, so a reader or writer still using it finishes
   * first.
   */
  private void clearCipherState() {
    synchronized (this.readLock) {
      this.readCipher.release();
    } 
    this.ioLock.lock();
    try {
      this.writeCipher.release();
    } finally {
      this.ioLock.unlock();
    } 
  }
  
  void handleException(Exception exception) throws IOException {
    handleErrorInternal(exception, true);
  }
  
  /**
   * Rules in order: an interrupted or timed-out read is rethrown untouched when rethrowInterrupts
   * is set; a SocketException is always rethrown; after an earlier failure no new alert is sent. A
   * plain IOException sends unexpected_message (10) and is rethrown; an SSLHandshakeException maps
   * to 40, any other SSLException to 10, and non-I/O exceptions to internal_error (80), sent by
   * sendAlertWithCause, which throws.
   */
  private synchronized void handleErrorInternal(Exception exception, boolean rethrowInterrupts) throws IOException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[67] + exception.toString()); 
    if (exception instanceof InterruptedIOException && rethrowInterrupts)
      throw (IOException)exception; 
    if (exception instanceof SocketException)
      throw (IOException)exception; 
    if (this.closeException != null) {
      if (exception instanceof IOException)
        throw (IOException)exception; 
      throw AlertException.toSSLException((byte)80, exception, messages[66]);
    } 
    boolean sslFailure = exception instanceof SSLException;
    if (!sslFailure && exception instanceof IOException) {
      try {
        sendAlertWithCause((byte)10, exception);
      } catch (IOException ignored) {}
      throw (IOException)exception;
    } 
    byte alert;
    if (sslFailure) {
      if (exception instanceof SSLHandshakeException) {
        alert = 40;
      } else {
        alert = 10;
      } 
    } else {
      alert = 80;
    } 
    sendAlertWithCause(alert, exception);
  }
  
  /**
   * Sends a warning-level alert (level 1); a write failure is only logged inside writeAlertRecord.
   */
  void sendWarning(byte description) {
    writeAlertRecord((byte)1, description);
  }
  
  /**
   * Never returns normally: terminateWithAlert ends by throwing.
   */
  synchronized void sendAlert(byte description, String message) throws IOException {
    terminateWithAlert(description, message, null);
  }
  
  synchronized void sendAlertWithCause(byte description, Throwable cause) throws IOException {
    terminateWithAlert(description, null, cause);
  }
  
  /**
   * Ends the connection: invalidates both sessions, sets ERROR, and only for the first failure
   * sends a fatal alert (level 2) and keeps the exception, then closes the transport, releases
   * keys and throws the kept exception. A cause that is an SSLException is kept as is; otherwise
   * one is built from the description and message.
   */
  synchronized void terminateWithAlert(byte description, String message, Throwable cause) throws IOException {
    if (this.appInput != null && this.appInput.record != null)
      this.appInput.record.close(); 
    this.session.invalidate();
    if (this.handshakeSession != null)
      this.handshakeSession.invalidate(); 
    int previousState = this.state;
    this.state = STATE_ERROR;
    if (this.closeException == null) {
      // Input already buffered during the initial handshake is skipped before the alert is sent.
      if (previousState == STATE_IN_HANDSHAKE)
        this.inStream.skip(this.inStream.available()); 
      // Description -1 means the connection ends without sending any alert.
      if (description != -1)
        writeAlertRecord((byte)2, description); 
      if (cause instanceof SSLException) {
        this.closeException = (SSLException)cause;
      } else {
        this.closeException = AlertException.toSSLException(description, cause, message);
      } 
    } 
    closeSocket();
    // The state is lowered to CLOSED, or kept at APP_CLOSED, only if closeSocket did not already
    // move it past CLOSED.
    if (this.state < STATE_CLOSED) {
      this.state = (previousState == STATE_APP_CLOSED) ? STATE_APP_CLOSED : STATE_CLOSED;
      this.readCipher.release();
      this.writeCipher.release();
      this.readSpec.dispose();
      this.writeSpec.dispose();
      this.connectionState = null;
      this.resetPending = false;
      this.finishedClient = null;
      this.finishedServer = null;
      this.finishedOther = null;
    } 
    throw this.closeException;
  }
  
  /**
   * Reads an alert's level and description bytes; warnings are handled, and any other level is
   * treated as fatal.
   */
  private void handleIncomingRecord(InputRecord record) throws IOException {
    byte level = (byte)record.read();
    byte description = (byte)record.read();
    // A read past the record end returns -1, which becomes description -1 and ends the connection
    // with illegal_parameter (47).
    if (description == -1)
      sendAlert((byte)47, messages[10]); 
    if (debug != null && (Debug.isOn(messages[9]) || Debug.isOn(messages[8])))
      synchronized (System.out) {
        System.out.print(currentThreadName());
        System.out.print(messages[7] + this.protocolVersion + messages[6]);
        if (level == 2) {
          System.out.print(messages[5]);
        } else if (level == 1) {
          System.out.print(messages[4]);
        } else {
          System.out.print(messages[3] + (0xFF & level) + messages[2]);
        } 
        System.out.println(AlertException.alertDescription(description));
      }  
    // A close_notify warning during the initial handshake is an error; later it means the peer
    // closed, handled by closeImpl(false). Other warnings go to the handshaker when one exists and
    // are otherwise ignored.
    if (level == 1) {
      if (description == 0) {
        if (this.state == STATE_IN_HANDSHAKE) {
          sendAlert((byte)10, messages[1]);
        } else {
          closeImpl(false);
        } 
      } else if (this.handshaker != null) {
        this.handshaker.handleWarning(description);
      } 
    } else {
      // The peer's fatal alert is stored before sendAlert runs, so terminateWithAlert keeps it and
      // the caller sees the peer's reason instead of unexpected_message.
      String message = messages[0] + AlertException.alertDescription(description);
      if (this.closeException == null)
        this.closeException = AlertException.fromAlert(description, message); 
      sendAlert((byte)10, message);
    } 
  }
  
  /**
   * Builds a two-byte alert record with the current version and writes it through writeRecord;
   * write failures are logged and swallowed so close and teardown paths go on.
   */
  private void writeAlertRecord(byte level, byte description) {
    // Nothing is sent from CLOSE_WAIT onward, so close_notify goes out at most once; ERROR (4) is
    // still below this bound.
    if (this.state >= STATE_CLOSE_WAIT)
      return; 
    // During the initial handshake nothing is sent before the handshaker has started.
    if (this.state == STATE_IN_HANDSHAKE && (this.handshaker == null || !this.handshaker.isStarted()))
      return; 
    OutputRecord outputRecord = new OutputRecord((byte)21);
    outputRecord.setVersion(this.protocolVersion);
    boolean logging = (debug != null && Debug.isOn(messages[11]));
    if (logging)
      synchronized (System.out) {
        System.out.print(currentThreadName());
        System.out.print(messages[20] + this.protocolVersion + messages[6]);
        if (level == 2) {
          System.out.print(messages[5]);
        } else if (level == 1) {
          System.out.print(messages[4]);
        } else {
          System.out.print(messages[19] + (0xFF & level) + messages[2]);
        } 
        System.out.println(messages[22] + AlertException.alertDescription(description));
      }  
    outputRecord.write(level);
    outputRecord.write(description);
    try {
      writeRecord(outputRecord);
    } catch (IOException e) {
      if (logging)
        System.out.println(currentThreadName() + messages[21] + e); 
    } 
  }
  
  /**
   * Allowed only during a handshake; the old cipher and spec are released only after both new ones
   * were obtained, and a GeneralSecurityException is wrapped in SSLException.
   */
  private void changeReadCipher() throws SSLException {
    if (this.state != STATE_IN_HANDSHAKE && this.state != STATE_RENEGOTIATING)
      throw new SSLProtocolException(messages[27]); 
    RecordCipher recordCipher = this.readCipher;
    CipherSpec cipherSpec = this.readSpec;
    try {
      this.readCipher = this.handshaker.newReadCipher();
      this.readSpec = this.handshaker.newReadSpec();
    } catch (GeneralSecurityException e) {
      throw (SSLException)(new SSLException(messages[26])).initCause(e);
    } 
    recordCipher.release();
    cipherSpec.dispose();
  }
  
  /**
   * Same rules as changeReadCipher for the write side; it also resets awaitingAppData so record
   * splitting restarts under the new cipher.
   */
  void changeWriteCipher() throws SSLException {
    if (this.state != STATE_IN_HANDSHAKE && this.state != STATE_RENEGOTIATING)
      throw new SSLProtocolException(messages[27]); 
    RecordCipher recordCipher = this.writeCipher;
    CipherSpec cipherSpec = this.writeSpec;
    try {
      this.writeCipher = this.handshaker.newWriteCipher();
      this.writeSpec = this.handshaker.newWriteSpec();
    } catch (GeneralSecurityException e) {
      throw (SSLException)(new SSLException(messages[26])).initCause(e);
    } 
    recordCipher.release();
    cipherSpec.dispose();
    this.awaitingAppData = true;
  }
  
  /**
   * Also updates the application output record, so later application records carry the new
   * version.
   */
  synchronized void setProtocolVersion(ProtocolVersion version) {
    this.protocolVersion = version;
    this.appOutput.record.setVersion(version);
  }
  
  /**
   * When no host name was given, falls back to a name lookup of the connected address and caches
   * the result.
   */
  synchronized String getPeerHost() {
    if (this.peerHost == null || this.peerHost.length() == 0)
      this.peerHost = getInetAddress().getHostName(); 
    return this.peerHost;
  }
  
  protected synchronized int available() throws IOException {
    return this.inStream.available();
  }
  
  /**
   * Refuses to hand out streams after close() or before a connection exists (INITIAL).
   */
  public synchronized InputStream getInputStream() throws IOException {
    if (isClosed())
      throw new SocketException(messages[56]); 
    if (this.state == STATE_INITIAL)
      throw new SocketException(messages[57]); 
    return this.appInput;
  }
  
  public synchronized OutputStream getOutputStream() throws IOException {
    if (isClosed())
      throw new SocketException(messages[56]); 
    if (this.state == STATE_INITIAL)
      throw new SocketException(messages[57]); 
    return this.appOutput;
  }
  
  /**
   * A pending initial handshake is run first with rethrowInterrupts false, so a timeout tears the
   * connection down; I/O errors are only logged, and the session returned is then still the null
   * session set by initSocket.
   */
  public SSLSession getSession() {
    if (getState() == STATE_IN_HANDSHAKE)
      try {
        doHandshake(false);
      } catch (IOException e) {
        if (debug != null && Debug.isOn(messages[8]))
          System.out.println(currentThreadName() + messages[55] + e); 
      }  
    synchronized (this) {
      return this.session;
    } 
  }
  
  public synchronized SSLSession getHandshakeSession() {
    return this.handshakeSession;
  }
  
  synchronized void setHandshakeSession(SSLSessionImpl sessionImpl) {
    this.handshakeSession = sessionImpl;
  }
  
  /**
   * The new value reaches the handshaker only before it has started; later it applies to the next
   * handshaker.
   */
  public synchronized void setEnableSessionCreation(boolean flag) {
    this.enableSessionCreation = flag;
    if (this.handshaker == null || this.handshaker.isStarted())
      return; 
    this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
  }
  
  public synchronized boolean getEnableSessionCreation() {
    return this.enableSessionCreation;
  }
  
  /**
   * Need and want share one field, so turning one off clears the other: setWantClientAuth(true)
   * then setNeedClientAuth(false) leaves CLIENT_AUTH_NONE and getWantClientAuth false.
   */
  public synchronized void setNeedClientAuth(boolean need) {
    this.clientAuthMode = need ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;
    if (this.handshaker == null || !(this.handshaker instanceof ExtendedState) || this.handshaker.isStarted())
      return; 
    ((ExtendedState)this.handshaker).setClientAuth(this.clientAuthMode);
  }
  
  public synchronized boolean getNeedClientAuth() {
    return (this.clientAuthMode == CLIENT_AUTH_NEED);
  }
  
  public synchronized void setWantClientAuth(boolean want) {
    this.clientAuthMode = want ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
    // This setter stops forwarding once the handshaker is activated, while setNeedClientAuth stops
    // only once it has started.
    if (this.handshaker == null || !(this.handshaker instanceof ExtendedState) || this.handshaker.isActivated())
      return; 
    ((ExtendedState)this.handshaker).setClientAuth(this.clientAuthMode);
  }
  
  public synchronized boolean getWantClientAuth() {
    return (this.clientAuthMode == CLIENT_AUTH_WANT);
  }
  
  /**
   * The role can change only in INITIAL, or in IN_HANDSHAKE before the handshaker is activated,
   * which resets to INITIAL and rebuilds the handshaker; a still-default protocol list is swapped
   * for the default of the new role. For example setUseClientMode(true) on a server-built socket
   * switches it to client defaults.
   */
  public synchronized void setUseClientMode(boolean mode) {
    switch (this.state) {
      case STATE_INITIAL:
        if (this.serverMode != !mode && ProtocolList.isDefault(this.enabledProtocols))
          this.enabledProtocols = ProtocolList.getDefault(!mode); 
        this.serverMode = !mode;
        return;
      case STATE_IN_HANDSHAKE:
        assert this.handshaker != null;
        if (!this.handshaker.isActivated()) {
          if (this.serverMode != !mode && ProtocolList.isDefault(this.enabledProtocols))
            this.enabledProtocols = ProtocolList.getDefault(!mode); 
          this.serverMode = !mode;
          this.state = STATE_INITIAL;
          createHandshaker();
        } else {
          break;
        } 
        return;
    } 
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[24] + this.state); 
    throw new IllegalArgumentException(messages[23]);
  }
  
  public synchronized boolean getUseClientMode() {
    return !this.serverMode;
  }
  
  public String[] getSupportedCipherSuites() {
    CipherSuiteList.initialize();
    return (CipherSuiteList.getSupported()).toStringArray();
  }
  
  /**
   * A handshaker that is not yet activated gets the new list at once, filtered for compatibility
   * on the client side outside renegotiation.
   */
  public synchronized void setEnabledCipherSuites(String[] suites) {
    this.enabledCipherSuites = new CipherSuiteList(suites);
    if (this.handshaker == null || this.handshaker.isActivated())
      return; 
    if (!this.serverMode && compatibilityMode && this.state != STATE_RENEGOTIATING) {
      this.handshaker.enabledSuites = this.enabledCipherSuites.forCompatibility();
    } else {
      this.handshaker.enabledSuites = this.enabledCipherSuites;
    } 
  }
  
  public synchronized String[] getEnabledCipherSuites() {
    // Reports the list through forRenegotiation, the same view createHandshaker gives a
    // renegotiating handshaker.
    return this.enabledCipherSuites.forRenegotiation().toStringArray();
  }
  
  public String[] getSupportedProtocols() {
    return (ProtocolList.getSupported()).toStringArray();
  }
  
  /**
   * A handshaker that is not yet activated gets the new list; otherwise it applies to the next
   * handshake.
   */
  public synchronized void setEnabledProtocols(String[] protocols) {
    this.enabledProtocols = new ProtocolList(protocols);
    if (this.handshaker == null || this.handshaker.isActivated())
      return; 
    this.handshaker.setEnabledProtocols(this.enabledProtocols);
  }
  
  public synchronized String[] getEnabledProtocols() {
    return this.enabledProtocols.toStringArray();
  }
  
  /**
   * The timeout goes to the socket that does the reading: the inherited one, or self when layered.
   */
  public void setSoTimeout(int timeout) throws SocketException {
    if (debug != null && Debug.isOn(messages[11]))
      System.out.println(currentThreadName() + messages[28] + timeout + messages[29]); 
    if (this.self == this) {
      super.setSoTimeout(timeout);
    } else {
      this.self.setSoTimeout(timeout);
    } 
  }
  
  /**
   * Stores the caller's access context with the listener, so the callback later runs with that
   * caller's permissions; adding the same listener again only replaces its context.
   */
  public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    if (listener == null)
      throw new IllegalArgumentException(messages[62]); 
    if (this.handshakeListeners == null)
      this.handshakeListeners = new HashMap<Object, Object>(4); 
    this.handshakeListeners.put(listener, AccessController.getContext());
  }
  
  /**
   * Throws when no listener was ever registered or this one is not registered; an emptied map is
   * set to null.
   */
  public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    if (this.handshakeListeners == null)
      throw new IllegalArgumentException(messages[61]); 
    if (this.handshakeListeners.remove(listener) == null)
      throw new IllegalArgumentException(messages[60]); 
    if (this.handshakeListeners.isEmpty())
      this.handshakeListeners = null; 
  }
  
  /**
   * Accepted only when the context's factory is a JsseSocketFactory; otherwise nothing is stored
   * and false is returned.
   */
  public synchronized boolean setApplicationProtocol(String protocol) {
    if (!(this.context.getFactory() instanceof JsseSocketFactory))
      return false; 
    this.applicationProtocol = protocol;
    return true;
  }
  
  public synchronized String getApplicationProtocol() {
    return this.applicationProtocol;
  }
  
  private static String currentThreadName() {
    return Thread.currentThread().getName();
  }
  
  public String toString() {
    // Combines the hash code in hex, the session's cipher suite and the description of the
    // underlying socket.
    StringBuffer stringBuffer = new StringBuffer(80);
    stringBuffer.append(Integer.toHexString(hashCode()));
    stringBuffer.append("");
    stringBuffer.append(this.session.getCipherSuite());
    stringBuffer.append(messages[25]);
    if (this.self == this) {
      stringBuffer.append(super.toString());
    } else {
      stringBuffer.append(this.self.toString());
    } 
    stringBuffer.append("");
    return stringBuffer.toString();
  }
  
  public String getHostAddressString() {
    return getInetAddress().getHostAddress();
  }
  
  protected FileDescriptor getFileDescriptor() throws IOException {
    // The inherited socket's input stream must be a FileInputStream, or the cast throws
    // ClassCastException.
    return ((FileInputStream)super.getInputStream()).getFD();
  }
  
  SecurityParameters getConnectionState() {
    return this.connectionState;
  }
  
  boolean isResetPending() {
    return this.resetPending;
  }
  
  void setResetPending(boolean pending) {
    this.resetPending = pending;
  }
  
  byte[] getFinishedClient() {
    return this.finishedClient;
  }
  
  byte[] getFinishedServer() {
    return this.finishedServer;
  }
  
  /**
   * The setters store copies of the given arrays, while the getters return the stored arrays
   * themselves.
   */
  void setFinishedClient(byte[] data) {
    this.finishedClient = new byte[data.length];
    System.arraycopy(data, 0, this.finishedClient, 0, data.length);
  }
  
  void setFinishedServer(byte[] data) {
    this.finishedServer = new byte[data.length];
    System.arraycopy(data, 0, this.finishedServer, 0, data.length);
  }
  
  byte[] getFinishedOther() {
    return this.finishedOther;
  }
  
  void setFinishedOther(byte[] data) {
    this.finishedOther = new byte[data.length];
    System.arraycopy(data, 0, this.finishedOther, 0, data.length);
  }
  
  // Undoes the single-character mask used for one-character encoded strings
  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1)
        return chars; 
    } while (length == 0);
    chars[0] = (char)(chars[0] ^ 0x3b);
    return chars;
  }
  
  // Decodes a string masked with a repeating five-value XOR sequence
  private static String decode(char[] chars) {
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 89;
          break;
        case 1:
          mask = 102;
          break;
        case 2:
          mask = 40;
          break;
        case 3:
          mask = 95;
          break;
        default:
          mask = 59;
          break;
      } 
      chars[index] = (char)(chars[index] ^ mask);
      index++;
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
  
  static {
    // The messages table is built first because the debug lookup and every log call index into it.
    messages = new String[] {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };
    debug = Debug.getInstance(messages[11]);
    if (debug != null && Debug.isOn(messages[8])) {
      if (SSLConfig.enableRecordSplitting) {
        System.out.println(decode(toChars("")));
      } else {
        System.out.println(decode(toChars("")));
      } 
    } 
    // The property is read under doPrivileged so it can be read whatever the caller's permissions;
    // compatibility mode is turned off only when the value equals one fixed decoded string,
    // ignoring case, and stays on when the property is absent or holds anything else.
    String property = (String)AccessController.doPrivileged(new PropertyReader());
    if (property != null) {
      compatibilityMode = !property.equalsIgnoreCase(decode(toChars("")));
    } else {
      compatibilityMode = true;
    } 
    if (debug != null && Debug.isOn(messages[8])) {
      if (compatibilityMode) {
        System.out.println(decode(toChars("")));
      } else {
        System.out.println(decode(toChars("")));
      } 
    } 
  }
  
  // Reads the system property that controls compatibility mode
  private static final class PropertyReader implements PrivilegedAction {
    private static final String PROPERTY_NAME;
    
    static {
      // Unmasks the property name with the same index-mod-5 XOR scheme as decode, using its own
      // five mask values.
      char[] chars = "".toCharArray();
      int index = 0;
      while (index < chars.length) {
        int mask;
        switch (index % 5) {
          case 0:
            mask = 24;
            break;
          case 1:
            mask = 70;
            break;
          case 2:
            mask = 1;
            break;
          case 3:
            mask = 126;
            break;
          default:
            mask = 117;
            break;
        } 
        chars[index] = (char)(chars[index] ^ mask);
        index++;
      }
      PROPERTY_NAME = new String(chars).intern();
    }
    
    /**
     * Returns null when the unmasked name is empty, otherwise the value of that system property.
     */
    public Object run() {
      return PROPERTY_NAME.isEmpty() ? null : System.getProperty(PROPERTY_NAME);
    }
  }
  
  // Delivers a handshake completion event to each listener under its own access context
  private static class HandshakeNotifier extends Thread {
    private Set targets;
    
    private HandshakeCompletedEvent event;
    
    private static final String THREAD_NAME;
    
    static {
      // Unmasks the thread name with the same index-mod-5 XOR scheme, using its own mask values.
      char[] chars = "".toCharArray();
      int index = 0;
      while (index < chars.length) {
        int mask;
        switch (index % 5) {
          case 0:
            mask = 117;
            break;
          case 1:
            mask = 52;
            break;
          case 2:
            mask = 104;
            break;
          case 3:
            mask = 87;
            break;
          default:
            mask = 46;
            break;
        } 
        chars[index] = (char)(chars[index] ^ mask);
        index++;
      }
      THREAD_NAME = new String(chars).intern();
    }
    
    /**
     * targets is the entry set of a copy of the listener map, so it no longer changes with later
     * add or remove calls.
     */
    HandshakeNotifier(Set targets, HandshakeCompletedEvent event) {
      super(THREAD_NAME);
      this.targets = targets;
      this.event = event;
    }
    
    public void run() {
      // Listeners are called one after another, each inside doPrivileged with its own registration
      // context; an exception thrown by one ends this thread, so the listeners after it are not
      // called.
      for (Map.Entry entry : (Set<Map.Entry>)this.targets) {
        final HandshakeCompletedListener listener = (HandshakeCompletedListener)entry.getKey();
        AccessControlContext accessContext = (AccessControlContext)entry.getValue();
        AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
            listener.handshakeCompleted(HandshakeNotifier.this.event);
            return null;
          }
        }, accessContext);
      } 
    }
  }
}
