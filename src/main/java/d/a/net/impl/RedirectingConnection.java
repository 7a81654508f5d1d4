/*
 * Wraps an HttpURLConnection so redirects are followed here rather than by the platform, with a
 * host filter checked before the first request and on every hop. Setters go straight to the first
 * connection and are also recorded in fields, *Set flags and a HeaderList, so each hop's new
 * connection is configured alike. Response accessors first call followAllRedirects, which reads
 * responses, opens hops and caches its outcome in redirectState; they then read from
 * currentConnection, the last hop. Configuration must therefore be complete before the first
 * response accessor runs.
 */
package d.a.net.impl;

import d.a.net.errors.AccessDeniedException;
import d.a.net.errors.InvalidParameterException;
import d.a.net.errors.InvalidProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class RedirectingConnection extends HttpURLConnection {

  private static Logger LOGGER = Logger.getLogger(RedirectingConnection.class.getName());
  /**
   * Matches only the exact scheme strings http and https; the constructor refuses anything else
   * through validateProtocol.
   */
  private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^https?$");
  // Shared by all instances, applied to follow-up connections once set
  private static volatile boolean sharedDefaultUseCaches = true;
  /**
   * UNKNOWN until followAllRedirects completes; ALLOWED makes later calls return at once, while
   * REJECTED and EXCEPTION make every later accessor rethrow the stored error.
   */
  private RedirectState redirectState;
  private RuntimeException redirectError;
  private IOException redirectException;
  private Set<String> allowedHosts;
  /**
   * Receives every setter call as it is made, and its response is the first one read.
   */
  private HttpURLConnection originalConnection;
  /**
   * Kept unchanged for getURL and toString, while the inherited url field moves to each redirect
   * target.
   */
  private URL originalUrl;
  /**
   * Starts as originalConnection and is replaced on every followed hop; all response accessors
   * read from it.
   */
  private HttpURLConnection currentConnection;
  private HeaderList headerStore;
  /**
   * Request body kept for replay on a hop that is still a POST; null if the output stream was
   * never requested or was not a ByteArrayOutputStream.
   */
  private ByteArrayOutputStream outputBuffer;
  /**
   * ADD accepts listed hosts plus any host resolving to a non-private address; LIMIT accepts only
   * listed hosts; UNLIMIT accepts all.
   */
  private HostFilterMode hostFilterMode = HostFilterMode.ADD;
  /**
   * Upper bound on accepted redirects; followAllRedirects shows how the count reaches it.
   */
  private int maxRedirects = 20;
  /**
   * -1 means never set: the getters report 0 and applyConfig leaves the new connection's own
   * timeout alone.
   */
  private int connectTimeoutMs = -1;
  private int readTimeoutMs = -1;
  /**
   * Each flag records that the matching setter was called, so applyConfig copies only values the
   * caller chose and otherwise keeps platform defaults.
   */
  private boolean doInputSet = false;
  private boolean doOutputSet = false;
  private boolean allowUserInteractionSet = false;
  private boolean useCachesSet = false;
  private boolean ifModifiedSinceSet = false;
  private boolean defaultUseCachesSet = false;
  /**
   * Set from a 305 response and then used for every later hop opened in followRedirect.
   */
  private Proxy proxy;

  /**
   * The protocol check runs before any connection is opened, and initialize must follow
   * openConnection because it copies originalConnection into currentConnection.
   */
  public RedirectingConnection(URL url) throws IOException {
    super(url);
    if (url == null) {
      throw new InvalidParameterException("url cannot be null");
    }
    validateProtocol(url);
    this.originalUrl = url;
    this.originalConnection = (HttpURLConnection) url.openConnection();
    initialize();
  }

  /**
   * Applied to the first connection now and appended to headerStore so followRedirect can replay
   * it on later hops.
   */
  public void addRequestProperty(String field, String newValue) {
    this.originalConnection.addRequestProperty(field, newValue);
    this.headerStore.add(field, newValue);
  }

  /**
   * Connects only the first connection; the host check and redirect handling wait for the first
   * response accessor.
   */
  public void connect()
      throws IOException {
    this.originalConnection.connect();
  }

  /**
   * Clearing connected lets setAllowedHosts be called again; the connection closed is the latest
   * hop.
   */
  public void disconnect() {
    this.connected = false;
    this.currentConnection.disconnect();
  }

  public boolean getAllowUserInteraction() {
    return this.allowUserInteraction;
  }

  /**
   * Reports 0 while the timeout is still at its -1 marker.
   */
  public int getConnectTimeout() {
    return this.connectTimeoutMs < 0 ? 0 : this.connectTimeoutMs;
  }

  public Object getContent()
      throws IOException {
    followAllRedirects();
    return this.currentConnection.getContent();
  }

  public Object getContent(Class[] types)
      throws IOException {
    followAllRedirects();
    return this.currentConnection.getContent(types);
  }

  /**
   * Header-style accessors cannot throw IOException, so a failure while following redirects is
   * dropped and the value comes from whichever connection is current at that point; unchecked
   * errors such as AccessDeniedException still propagate.
   */
  public String getContentEncoding() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getContentEncoding();
  }

  public int getContentLength() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getContentLength();
  }

  public long getContentLengthLong() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getContentLengthLong();
  }

  public String getContentType() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getContentType();
  }

  public long getDate() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getDate();
  }

  /**
   * Reads the static value shared by all instances, so a setDefaultUseCaches call on any instance
   * shows here.
   */
  public boolean getDefaultUseCaches() {
    return sharedDefaultUseCaches;
  }

  public boolean getDoInput() {
    return this.doInput;
  }

  public boolean getDoOutput() {
    return this.doOutput;
  }

  /**
   * Error stream of the final hop, e.g. the body of a 404 reached after two redirects.
   */
  public InputStream getErrorStream() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getErrorStream();
  }

  public long getExpiration() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getExpiration();
  }

  public String getHeaderField(int n) {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderField(n);
  }

  public String getHeaderField(String name) {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderField(name);
  }

  public long getHeaderFieldDate(String name, long Default) {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderFieldDate(name, Default);
  }

  public int getHeaderFieldInt(String name, int Default) {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderFieldInt(name, Default);
  }

  public String getHeaderFieldKey(int n) {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderFieldKey(n);
  }

  public long getHeaderFieldLong(String name, long Default) {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderFieldLong(name, Default);
  }

  public Map<String, List<String>> getHeaderFields() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getHeaderFields();
  }

  public long getIfModifiedSince() {
    return this.ifModifiedSince;
  }

  /**
   * Body of the final hop; any IOException from redirect handling reaches the caller.
   */
  public InputStream getInputStream()
      throws IOException {
    followAllRedirects();
    return this.currentConnection.getInputStream();
  }

  /**
   * Always false, because the underlying connections must hand back 3xx responses for
   * handleRedirect to see them; setInstanceFollowRedirects ignores its argument for the same
   * reason.
   */
  public boolean getInstanceFollowRedirects() {
    return false;
  }

  public long getLastModified() {
    try {
      followAllRedirects();
    } catch (IOException e) {
    }
    return this.currentConnection.getLastModified();
  }

  /**
   * The body is written through the first connection; only a ByteArrayOutputStream is kept for
   * replay, and any other stream type leaves outputBuffer unchanged.
   */
  public OutputStream getOutputStream()
      throws IOException {
    OutputStream out = this.originalConnection.getOutputStream();
    if (out instanceof ByteArrayOutputStream) {
      this.outputBuffer = (ByteArrayOutputStream) out;
    }
    return out;
  }

  public Permission getPermission()
      throws IOException {
    return this.originalConnection.getPermission();
  }

  public int getReadTimeout() {
    return this.readTimeoutMs < 0 ? 0 : this.readTimeoutMs;
  }

  public String getRequestMethod() {
    return this.method;
  }

  /**
   * Reads the latest hop, so after a POST turned into GET the recorded headers were not applied
   * there.
   */
  public Map<String, List<String>> getRequestProperties() {
    return this.currentConnection.getRequestProperties();
  }

  public String getRequestProperty(String field) {
    return this.currentConnection.getRequestProperty(field);
  }

  public int getResponseCode()
      throws IOException {
    followAllRedirects();
    return this.currentConnection.getResponseCode();
  }

  public String getResponseMessage()
      throws IOException {
    followAllRedirects();
    return this.currentConnection.getResponseMessage();
  }

  /**
   * Returns the requested URL, not the last redirect target, which is held in the inherited url
   * field.
   */
  public URL getURL() {
    return this.originalUrl;
  }

  public boolean getUseCaches() {
    return this.useCaches;
  }

  /**
   * Refused once followAllRedirects has marked the connection as connected; a null array keeps any
   * earlier list. Entries are matched against the literal host name or its resolved address text.
   */
  public void setAllowedHosts(String[] hosts) {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    if (hosts != null)
      this.allowedHosts = new HashSet(Arrays.asList(hosts));
  }

  public void setAllowUserInteraction(boolean newValue) {
    this.originalConnection.setAllowUserInteraction(newValue);
    this.allowUserInteraction = newValue;
    this.allowUserInteractionSet = true;
  }

  /**
   * Any recorded streaming mode makes a later redirect throw HttpRetryException, because the body
   * cannot be sent again.
   */
  public void setChunkedStreamingMode(int chunklen) {
    this.originalConnection.setChunkedStreamingMode(chunklen);
    this.chunkLength = chunklen;
  }

  public void setConnectTimeout(int timeout) {
    this.originalConnection.setConnectTimeout(timeout);
    this.connectTimeoutMs = timeout;
  }

  /**
   * Writes the value shared by all instances; any instance whose own flag is set copies whatever
   * value is current when it opens a hop.
   */
  public void setDefaultUseCaches(boolean defaultUseCaches) {
    this.originalConnection.setDefaultUseCaches(defaultUseCaches);
    RedirectingConnection.sharedDefaultUseCaches = defaultUseCaches;
    this.defaultUseCachesSet = true;
  }

  public void setDoInput(boolean newValue) {
    this.originalConnection.setDoInput(newValue);
    this.doInput = newValue;
    this.doInputSet = true;
  }

  public void setDoOutput(boolean newValue) {
    this.originalConnection.setDoOutput(newValue);
    this.doOutput = newValue;
    this.doOutputSet = true;
  }

  public void setFixedLengthStreamingMode(int contentLength) {
    this.originalConnection.setFixedLengthStreamingMode(contentLength);
    this.fixedContentLength = contentLength;
  }

  public void setFixedLengthStreamingMode(long contentLength) {
    this.originalConnection.setFixedLengthStreamingMode(contentLength);
    this.fixedContentLengthLong = contentLength;
  }

  public void setIfModifiedSince(long newValue) {
    this.originalConnection.setIfModifiedSince(newValue);
    this.ifModifiedSince = newValue;
    this.ifModifiedSinceSet = true;
  }

  public void setInstanceFollowRedirects(boolean followRedirects) {
  }

  public void setReadTimeout(int timeoutMs) {
    this.originalConnection.setReadTimeout(timeoutMs);
    this.readTimeoutMs = timeoutMs;
  }

  /**
   * The first connection validates the method and throws ProtocolException before the value is
   * recorded for hops.
   */
  public void setRequestMethod(String method)
      throws ProtocolException {
    this.originalConnection.setRequestMethod(method);
    this.method = method;
  }

  /**
   * Replaces a recorded header of the same name, compared ignoring case, so replay sends only the
   * latest value.
   */
  public void setRequestProperty(String field, String newValue) {
    this.originalConnection.setRequestProperty(field, newValue);
    this.headerStore.set(field, newValue);
  }

  public void setUseCaches(boolean newValue) {
    this.originalConnection.setUseCaches(newValue);
    this.useCaches = newValue;
    this.useCachesSet = true;
  }

  public String toString() {
    return RedirectingConnection.class.getName() + ":" + this.originalUrl;
  }

  public boolean usingProxy() {
    return this.originalConnection.usingProxy();
  }

  /**
   * E.g. a URL with scheme ftp fails with InvalidProtocolException("ftp").
   */
  private void validateProtocol(URL url) {
    String protocol = url.getProtocol();
    if (!PROTOCOL_PATTERN.matcher(protocol).matches())
      throw new InvalidProtocolException(protocol);
  }

  /**
   * Reading the response code sends the current request. Codes 300 to 307 count as redirects
   * except 304 and 306, so 301, 302, 303, 305 and 307 qualify and 308 does not. A redirect without
   * Location, or one to an absolute URL with another scheme such as http to https, ends the chain
   * and the current response is final.
   */
  private boolean handleRedirect() throws IOException {
    int responseCode = this.currentConnection.getResponseCode();
    boolean isRedirect = (responseCode >= HTTP_MULT_CHOICE) && (responseCode <= 307) &&
        (responseCode != 306) && (responseCode != HTTP_NOT_MODIFIED);

    if (isRedirect) {
      String location = this.currentConnection.getHeaderField("Location");
      if (location == null) {
        return false;
      }
      URL target = null;
      try {
        target = new URL(location);
        if (!this.url.getProtocol().equalsIgnoreCase(target.getProtocol())) {
          return false;
        }
      } catch (MalformedURLException e) {
        // A Location with no scheme, such as /next, makes new URL fail and is resolved against the
        // current URL's scheme and host instead.
        target = new URL(this.url, location);
      }

      return followRedirect(location, responseCode, target);
    }

    return false;
  }

  /**
   * Opens the next hop once the previous one is disconnected, configures it from the recorded
   * state and, for a POST, writes the buffered body again; the caller's loop then checks the host
   * and reads the response.
   */
  private boolean followRedirect(String location, int responseCode, URL target) throws IOException {
    // A streamed body was sent in pieces and never kept, so the request cannot be repeated.
    if ((this.fixedContentLength != -1) ||
        (this.fixedContentLengthLong != -1L) ||
        (this.chunkLength != -1)) {
      throw new HttpRetryException("cannot retry due to redirection, in streaming mode", responseCode, location);
    }

    LOGGER.info("Redirected from " + this.url + " to " + target);
    this.currentConnection.disconnect();

    // For 305 the Location names a proxy: the same url is requested again through it, once the
    // security manager, if any, and the host filter approve the proxy host.
    if (responseCode == HTTP_USE_PROXY) {
      String host = target.getHost();
      int port = target.getPort();
      SecurityManager security = System.getSecurityManager();
      if (security != null) {
        security.checkConnect(host, port);
      }
      if (!isHostAllowed(target)) {
        this.redirectState = RedirectState.REJECTED;
        this.redirectError = new AccessDeniedException(target.toString());
        throw this.redirectError;
      }

      this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
      // Headers are replayed here whatever the method, unlike the ordinary branch.
      this.currentConnection = ((HttpURLConnection) this.url.openConnection(this.proxy));
      applyHeaders(this.currentConnection);
      applyConfig(this.currentConnection);

      try {
        // Sets a useProxyResponseCode field when the concrete connection class itself declares
        // one; a missing field or refused access is ignored.
        Field useProxyField = this.currentConnection.getClass().getDeclaredField("useProxyResponseCode");
        useProxyField.setAccessible(true);
        useProxyField.setBoolean(this.currentConnection, true);
      } catch (NoSuchFieldException e) {
      } catch (IllegalAccessException e) {
      }
    } else {
      // url moves to the target first so the caller's host check sees the new host.
      this.url = target;
      this.currentConnection = ((HttpURLConnection) (this.proxy == null ? target.openConnection() : target.openConnection(this.proxy)));
      applyConfig(this.currentConnection);

      // Reads the http.strictPostRedirect system property: unless it is true or the code is 307, a
      // POST becomes GET and recorded headers are not replayed; e.g. a POST answered by 302
      // becomes GET, while one answered by 307 stays a POST with its headers.
      boolean strictPost = Boolean.parseBoolean(System.getProperty("http.strictPostRedirect"));
      if ((!this.method.equals("POST")) || (strictPost) || (responseCode == 307))
        applyHeaders(this.currentConnection);
      else {
        this.currentConnection.setRequestMethod("GET");
        this.method = "GET";
      }
    }
    // The saved body goes last, since writing it connects; only a request still a POST sends it.
    if (this.outputBuffer != null && this.method.equals("POST")) {
      this.currentConnection.getOutputStream().write(this.outputBuffer.toByteArray());
    }
    return true;
  }

  public static enum HostFilterMode {
    ADD,

    LIMIT,

    UNLIMIT;
  }

  private static enum RedirectState {
    UNKNOWN, REJECTED, ALLOWED, EXCEPTION;
  }

  private boolean isHostAllowed(URL url)
      throws UnknownHostException {
    boolean allowed = false;
    switch (this.hostFilterMode) {
      case ADD:
        allowed = isHostListed(url);

        if (!allowed) {
          InetAddress address = InetAddress.getByName(url.getHost());
          allowed = !isPrivateAddress(address);
        }
        break;
      case LIMIT:
        allowed = isHostListed(url);
        break;
      case UNLIMIT:
        allowed = true;
    }

    return allowed;
  }

  /**
   * Resets the chain so the first hop is the original connection and url points at the requested
   * URL.
   */
  private void initialize() {
    this.headerStore = new HeaderList();
    this.redirectState = RedirectState.UNKNOWN;
    this.currentConnection = this.originalConnection;
    this.url = this.originalUrl;
  }

  private boolean isHostListed(URL url)
      throws UnknownHostException {
    if (this.allowedHosts == null)
      return false;
    String host = url.getHost();
    InetAddress address = InetAddress.getByName(host);
    return this.allowedHosts.contains(host) || this.allowedHosts.contains(address.getHostAddress());
  }

  /**
   * Private means site-local, loopback, wildcard, link-local, IPv6 unique-local or the IPv4 shared
   * range. For IPv6, masking the first byte with 0xfe and comparing to 0xfc covers fc and fd
   * prefixes, e.g. fd00::1.
   */
  private boolean isPrivateAddress(InetAddress address) {
    boolean isPrivate = false;
    String host = address.getHostAddress();
    if ((address.isSiteLocalAddress()) || (address.isLoopbackAddress()) || (address.isAnyLocalAddress())
        || (address.isLinkLocalAddress()) || ((address instanceof Inet6Address) && ((address.getAddress()[0] & 0xfe) == 0xfc))) {
      isPrivate = true;
    } else if (host.startsWith("100")) {
      // 100.64.0.0/10 shared address space
      String[] addressParts = host.split("\\.");
      int infix = Integer.parseInt(addressParts[1]);
      if ((infix >= 64) && (infix <= 127)) {
        isPrivate = true;
      }
    }
    return isPrivate;
  }

  /**
   * Synchronized so concurrent accessors walk the chain only once; later calls return or rethrow
   * from redirectState. A rejection is thrown directly the first time and afterwards wrapped in a
   * RuntimeException whose cause is the AccessDeniedException. An IOException from a hop is not
   * recorded, so the next accessor runs the loop again from the current connection.
   */
  private synchronized void followAllRedirects()
      throws IOException {
    if (this.redirectState == RedirectState.REJECTED)
      throw new RuntimeException(this.redirectError);
    if (this.redirectState == RedirectState.EXCEPTION)
      throw this.redirectException;
    if (this.redirectState == RedirectState.ALLOWED) {
      return;
    }
    // Marks the connection as started, which blocks further setAllowedHosts calls.
    this.connected = true;
    // Starts at -1, so it equals the followed hops minus one. With maxRedirects 20, a chain of 20
    // redirects ends at 19 and succeeds, while the 21st followed redirect brings it to 20, breaks
    // the loop and fails with a message counting 21.
    int redirectCount = -1;

    this.currentConnection.setInstanceFollowRedirects(false);

    // The requested host is checked before its first response is read.
    if (!isHostAllowed(this.url)) {
      this.redirectState = RedirectState.REJECTED;
      this.redirectError = new AccessDeniedException(this.url.toString());
      throw this.redirectError;
    }

    while (handleRedirect()) {
      // Each new hop is checked after it is opened and before its response is read.
      if (!isHostAllowed(this.url)) {
        this.redirectState = RedirectState.REJECTED;
        this.redirectError = new AccessDeniedException(this.url.toString());
        throw this.redirectError;
      }
      redirectCount++;
      if (redirectCount >= this.maxRedirects) {
        break;
      }
    }
    if (redirectCount >= this.maxRedirects) {
      this.redirectState = RedirectState.EXCEPTION;
      this.redirectException = new ProtocolException("Server redirected too many times (" + (redirectCount + 1) + ")");
      throw this.redirectException;
    }
    this.redirectState = RedirectState.ALLOWED;
  }

  /**
   * Copies the recorded settings onto a newly opened hop, and unset values keep the new
   * connection's defaults; follow-redirects is forced off so every 3xx comes back to
   * handleRedirect.
   */
  private void applyConfig(HttpURLConnection conn) throws IOException {
    if (this.fixedContentLengthLong != -1L)
      conn.setFixedLengthStreamingMode(this.fixedContentLengthLong);
    else if (this.fixedContentLength != -1)
      conn.setFixedLengthStreamingMode(this.fixedContentLength);
    else if (this.chunkLength != -1) {
      conn.setChunkedStreamingMode(this.chunkLength);
    }
    // method is the inherited request method, possibly already switched to GET by an earlier POST
    // redirect.
    if (this.method != null) {
      conn.setRequestMethod(this.method);
    }
    if (this.connectTimeoutMs >= 0) {
      conn.setConnectTimeout(this.connectTimeoutMs);
    }
    if (this.readTimeoutMs >= 0) {
      conn.setReadTimeout(this.readTimeoutMs);
    }
    if (this.doInputSet) {
      conn.setDoInput(this.doInput);
    }
    if (this.doOutputSet) {
      conn.setDoOutput(this.doOutput);
    }
    if (this.allowUserInteractionSet) {
      conn.setAllowUserInteraction(this.allowUserInteraction);
    }
    // Uses the shared static value current now, which another instance may have changed since this
    // one called the setter.
    if (this.defaultUseCachesSet) {
      conn.setDefaultUseCaches(sharedDefaultUseCaches);
    }
    if (this.useCachesSet) {
      conn.setUseCaches(this.useCaches);
    }
    if (this.ifModifiedSinceSet) {
      conn.setIfModifiedSince(this.ifModifiedSince);
    }

    conn.setInstanceFollowRedirects(false);
  }

  private void applyHeaders(HttpURLConnection conn) {
    this.headerStore.applyTo(conn);
  }
}
