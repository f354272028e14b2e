/*
 * Stands in for the host application server: a servlet filter that, while its logger is at debug
 * level, records the body of each request and of its response and logs them. A subclass reads the
 * recorded bodies after the chain (getFilteredRequestStream / getFilteredResponseStream) and
 * clears them (cleanup); they are kept per thread.
 */
package com.brarorex.server.lang.ext.device;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import com.brarorex.server.lang.servlet.DelegatingServletInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(LogFilter.class);

    private final ThreadLocal<ByteArrayOutputStream> requestLog = new ThreadLocal<>();
    private final ThreadLocal<ByteArrayOutputStream> responseLog = new ThreadLocal<>();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (!logger.isDebugEnabled() || !(request instanceof HttpServletRequest httpRequest)
                || !(response instanceof HttpServletResponse httpResponse)) {
            chain.doFilter(request, response);
            return;
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        requestLog.set(in);
        responseLog.set(out);
        ResponseCopy copy = new ResponseCopy(httpResponse, out);
        chain.doFilter(new RequestCopy(httpRequest, in), copy);
        copy.flushBuffer();
        logger.debug("Request {} {}: {}", httpRequest.getMethod(), httpRequest.getRequestURI(), getString(in));
        logger.debug("Response {}: {}", httpResponse.getStatus(), getString(out));
    }

    /** The body of the current thread's last request; null when none was recorded. */
    @Nullable
    protected ByteArrayOutputStream getFilteredRequestStream() {
        return requestLog.get();
    }

    @Nullable
    protected ByteArrayOutputStream getFilteredResponseStream() {
        return responseLog.get();
    }

    protected String getString(ByteArrayOutputStream stream) throws UnsupportedEncodingException {
        return stream.toString("UTF-8");
    }

    /** Forgets the current thread's recorded bodies. */
    protected void cleanup() {
        requestLog.remove();
        responseLog.remove();
    }

    private static final class RequestCopy extends HttpServletRequestWrapper {
        private final ByteArrayOutputStream copy;
        @Nullable
        private ServletInputStream stream;

        RequestCopy(HttpServletRequest request, ByteArrayOutputStream copy) {
            super(request);
            this.copy = copy;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (stream == null) {
                InputStream source = super.getInputStream();
                stream = new DelegatingServletInputStream(new FilterInputStream(source) {
                    @Override
                    public int read() throws IOException {
                        int b = super.read();
                        if (b != -1) {
                            copy.write(b);
                        }
                        return b;
                    }

                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        int n = super.read(buffer, offset, length);
                        if (n > 0) {
                            copy.write(buffer, offset, n);
                        }
                        return n;
                    }
                });
            }
            return stream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            String encoding = getCharacterEncoding();
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "UTF-8" : encoding));
        }
    }

    private static final class ResponseCopy extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream copy;
        @Nullable
        private ServletOutputStream stream;
        @Nullable
        private PrintWriter writer;

        ResponseCopy(HttpServletResponse response, ByteArrayOutputStream copy) {
            super(response);
            this.copy = copy;
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (stream == null) {
                ServletOutputStream target = super.getOutputStream();
                stream = new ServletOutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        target.write(b);
                        copy.write(b);
                    }

                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        target.write(buffer, offset, length);
                        copy.write(buffer, offset, length);
                    }

                    @Override
                    public void flush() throws IOException {
                        target.flush();
                    }

                    @Override
                    public boolean isReady() {
                        return target.isReady();
                    }

                    @Override
                    public void setWriteListener(WriteListener listener) {
                        target.setWriteListener(listener);
                    }
                };
            }
            return stream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
            }
            return writer;
        }

        @Override
        public void flushBuffer() throws IOException {
            if (writer != null) {
                writer.flush();
            }
            super.flushBuffer();
        }
    }
}
