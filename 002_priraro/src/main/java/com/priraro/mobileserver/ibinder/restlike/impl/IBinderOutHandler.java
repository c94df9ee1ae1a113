/*
 * Intercepts REST-like requests whose connection selected the ibinder protocol and carries them
 * over the binder instead of the network. execute serialises the request into a temp file with
 * requestToFile, passes it to the injected IBinderMarshaller, deletes it, and wraps the returned
 * response file in a FileResponse. FileResponse parses the status, reason and headers lazily on
 * first access, then reopens the file at the body so callers can stream or unwrap it. Requests for
 * other protocols get null.
 */
package com.priraro.mobileserver.ibinder.restlike.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.Utils;
import com.priraro.common.api.Reference;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceConfigBean;
import com.priraro.connection.restlike.AbstractHeader;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.restlike.Request;
import com.priraro.connection.restlike.RequestExecute;
import com.priraro.connection.restlike.Response;
import com.priraro.connection.restlike.spi.RequestExecuteInterceptor;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.ServiceRank;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;
import com.priraro.mobileserver.ibinder.restlike.IBinderMarshaller;
import com.priraro.rest.client.impl.ApacheRestConnectionServiceExt;
import com.priraro.rest.client.impl.ApacheRestConnectionServiceImpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
@ServiceRank(4)
public class IBinderOutHandler implements ApacheRestConnectionServiceExt
  , RequestExecuteInterceptor {

  private static final String TAG = IBinderOutHandler.class.getSimpleName();

  /**
   * Holder class: the log bundle is created only when LAZY.LOG is first used.
   */
  private static final class LAZY {
    private static final LogMessages
        LOG =
        PlatformLogMessages.get(LogMessages.class);
  }

  /**
   * Directory for request temp files, taken from the system configuration and asserted to exist at
   * construction.
   */
  protected final File tempDir;

  @Inject
  protected IBinderMarshaller ibinder;

  @Inject
  protected Reference<ApacheRestConnectionServiceImpl> apacheRestConnectionSvcRef;

  @Inject
  public IBinderOutHandler(SystemConfiguration sysCfg) {
    this.tempDir = sysCfg.getTempDirectory();
    assert null != tempDir;
    assert tempDir.exists();
  }

  @Override
  public String getName() {
    return "ibinder";
  }

  @Override
  public List<String> getSupportedProtocols() {
    return Collections.singletonList(getName());
  }

  @Override
  public ConnectionService createConnectionService(final ConnectionServiceConfigBean cfg) {
    return null;
  }

  @Override
  public Response execute(final MagnetRestLikeConnectionService connection, final Request
      theRequest, final RequestExecute exec) {
    if (isForUs(connection)) {
      File file = toFile(theRequest);
      File response = ibinder.execute(file);
      // The request file is not needed once the marshaller returns, so it is deleted now rather
      // than left until exit.
      file.delete();
      LAZY.LOG.debug(TAG, "execute(): response="+response);
      return new FileResponse(response);
    } else {
      LAZY.LOG.debug(TAG, "execute(): continue with default processing.");
      // Null tells the interceptor chain that this handler did not take the request, so default
      // processing continues.
      return null;
    }
  }

  protected File toFile(final Request theRequest) {
    return requestToFile(theRequest, this.tempDir);
  }

  public static File requestToFile(final Request theRequest, final File tempDir) {
    FileOutputStream fos = null;
    try {
      File file = File.createTempFile("magnet-req-", ".ibinder", tempDir);
      file.deleteOnExit();
      fos = new FileOutputStream(file);
      PrintWriter writer = new PrintWriter(new BufferedOutputStream(fos));

      String method = theRequest.getMethod();
      writer.println(method);
      String
          uri =
          theRequest.getUri().toString();
      writer.println(uri);
      LAZY.LOG.marshallingRequest(method + " " + uri, file);
      List<AbstractHeader> headers = theRequest.getHeaders();
      writer.println(headers.size());
      for (AbstractHeader header : headers) {
        writer.print(header.getName());
        writer.print(": ");
        writer.println(header.getValue());
      }

      //The content type is only written when there is content
      long len = theRequest.getEntityContentLength();

      writer.println();//End of headers

      writer.print("Content-type: ");
      // When the length is zero or less, the Content-type value is left empty.
      if (len > 0) {
        writer.println(theRequest.getEntityContentType());
      } else {
        writer.println();//No content type, no content
      }

      writer.print("Content-length: ");
      writer.println(len);

      // The PrintWriter buffers its text, while the body goes straight to fos; without this flush,
      // buffered header text would land after the body bytes.
      writer.flush();//Ensure header information has been commited

      theRequest.writeEntityContent(fos);
      writer.close();
      fos.close();
      // Cleared after a successful close, so the finally block closes the stream only when writing
      // failed.
      fos = null;
      return file;
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    } finally {
      if (null != fos) {
        try {
          fos.close();
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        }
      }
    }
  }

  protected boolean isForUs(final MagnetRestLikeConnectionService connection) {
    // Compares the connection's selected protocol with ibinder, the one protocol this handler
    // advertises.
    return Utils.eq(connection.getSelectedProtocol(), getName());
  }

  private class FileResponse implements Response {

    private Integer responseCode;
    private String responseLine;
    private List<AbstractHeader> headers;
    private String contentType;
    private FileInputStream fis;
    private final File response;

    private FileResponse(final File response) {
      super();
      this.response = response;
      assert response.exists();
      // Marked for deletion at JVM exit in case close is never called; close deletes the file
      // straight away.
      this.response.deleteOnExit();
    }

    @Override
    public String toString() {
      return responseLine + " " + responseCode;
    }

    /**
     * A null responseCode means the file has not been parsed yet or was reset by consumeContent,
     * so it is parsed again from the start. The expected layout is the status code, the reason
     * phrase, header lines ended by an empty line, Content-type, Content-length, then the body.
     */
    protected synchronized void init() {
      if (null == this.responseCode) {
        // Closes any stream left open by an earlier parse before a new one is opened.
        consumeContent();
        try {

          this.fis = new FileInputStream(response);
          InputStreamReader
              reader =
              new InputStreamReader(this.fis);
          String scStr = reader.readLine();
          this.responseCode = Integer.valueOf(scStr);
          this.responseLine = reader.readLine();
          this.headers = new ArrayList<AbstractHeader>();
          String header = reader.readLine();

          while (!header.isEmpty()) {
            int eq = header.indexOf(':');
            assert eq > 0;
            String name = header.substring(0, eq);
            // Skips the colon and the space after it: X-Id: 7 gives the name X-Id and the value 7.
            String val = header.substring(eq + 2);
            this.headers.add(new AbstractHeader(name, val) {
            });
            header = reader.readLine();
          }
          String contentTypeLine = reader.readLine();
          assert contentTypeLine.startsWith("Content-type");
          int pos = contentTypeLine.indexOf(':');
          assert pos > 0;
          // In Content-type: text/plain the colon sits at index 12, so substring(14) yields
          // text/plain.
          this.contentType = contentTypeLine.substring(pos + 2);
          String lenStr = reader.readLine();
          // Only the shape of the Content-length line is checked, by assertions; its value is not
          // kept.
          String[] split = Utils.simpleSplit(lenStr, ":");
          assert 2 == split.length;
          assert split[0].equals("Content-length");

          reader.close();

          // Reopen the file and position it at the start of the content
          this.fis = new FileInputStream(response);
          this.fis.skip(reader.getPos());

        } catch (Exception cause) {
          if (null != this.fis) {
            try {
              this.fis.close();
            } catch (IOException ex2) {
              // ignore exception, original exception is important
            }
          }
          throw new PlatformRuntimeException(cause);
        }
      }
    }

    @Override
    public synchronized void close() throws IOException {
      if (null != fis) {
        fis.close();
        fis = null;
      }
      // Deletes the response file, so after close the response cannot be parsed or read again.
      response.delete();
    }

    @Override
    public int getStatusCode() {
      init();
      return responseCode.intValue();
    }

    @Override
    public String getStatusReasonPhrase() {
      init();
      return responseLine;
    }

    @Override
    public List<AbstractHeader> getAllHeaders() {
      init();
      return Collections.unmodifiableList(headers);
    }

    @Override
    public String getFirstHeaderAsString(final String name) {
      init();
      for (AbstractHeader h : headers) {
        if (Utils.eq(name, h.getName())) {
          return h.getValue();
        }
      }
      return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(final Class<? extends T> clazz) throws IOException {
      init();
      // For String, the body is read byte by byte and decoded with the platform default charset;
      // any other type goes to the Apache REST service together with the parsed content type.
      if (clazz == String.class) {
        InputStream is = getEntityContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        while (-1 != (ch = is.read())) {
          baos.write(ch);
        }
        return (T) baos.toString();
      }

      ApacheRestConnectionServiceImpl apacheRestConnectionSvc =
          apacheRestConnectionSvcRef.get();
      assert null != apacheRestConnectionSvc;

      return apacheRestConnectionSvc
          .unwrap(contentType, getEntityContent(), clazz);
    }

    /**
     * Resetting responseCode makes the next accessor call run init again, which re-parses the file
     * and reopens the body stream.
     */
    @Override
    public synchronized void consumeContent() {
      if (null != fis) {
        try {
          fis.close();
        } catch (IOException ex) {
          throw new PlatformRuntimeException(ex);
        } finally {
          this.fis = null;
          this.responseCode = null;
        }
      }
    }

    @Override
    public InputStream getEntityContent() throws IOException {
      init();
      return this.fis;
    }

    @Override
    public boolean hasContent() {
      // Runs the parse first, which is what opens the body stream.
      init();
      return fis != null;
    }
  }


}
