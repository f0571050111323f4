/*
 * Makes an HTTP client's socket traffic go through a WnsService instead of TCP. Bytes the client
 * writes collect in RequestOutputStream. Each flush parses the request line and headers and
 * rewrites a bare IPv4 Host header using HostMapping. Once the headers and the Content-Length body
 * are complete, it sends the whole buffer as one request. The callback hands the reply, or a
 * generated 503, to ResponseInputStream, whose read blocks on a latch until then. The streams
 * share the cgiPath, host, reqCmd and timeoutMs fields.
 */
package ralraro.httpsocket;

import android.text.TextUtils;

import ralraro.http.HostMapping;
import ralraro.log.Log2;
import ralraro.params.ConfigManager;
import ralraro.params.RequestParams;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;

public class WnsSocket extends Socket {

	private WnsService wnsService;
	private ResponseInputStream responseStream = new ResponseInputStream();
	private RequestOutputStream requestStream = new RequestOutputStream();

	private String cgiPath = "";
	private String host = "";
	private String reqCmd = "";
	/**
	 * Sum of the client timeouts passed to setTimeout; zero makes sendRequest use 60000 ms, and
	 * read waits this plus 30000 ms.
	 */
	private long timeoutMs;
	private Object lock = new Object();

	public WnsSocket(WnsService wnsService) {
		this.wnsService = wnsService;
	}
	
	public InputStream getInputStream(){
		return responseStream;
	}
	
	public OutputStream getOutputStream(){
		return requestStream;
	}
	
	/**
	 * Builds an empty 503 reply carrying the failure code in a wns-http-result header, so the
	 * client sees an ordinary HTTP error; for 601 the status line is "HTTP/1.1 503 Service
	 * Unavailable " followed by "wns-http-result: 601".
	 */
	public String buildErrorResponse(int result){
		
		int error = HttpURLConnection.HTTP_UNAVAILABLE;
		String errorDesc = "Service Unavailable";
		
		StringBuilder sb = new StringBuilder(512);
		sb.append("HTTP/1.1 ")
		  .append(error)
		  .append(" ")
		  .append(errorDesc)
		  .append(" \r\n");
		sb.append("wns-http-result: " + result +"\r\n");
		sb.append("Connection: Close\r\n");
		sb.append("Content-Length: 0\r\n\r\n");
		
		return sb.toString();
	}

	public class ResponseInputStream extends InputStream {
		private byte[] data = null;
		private int readPos = 0;
		private CountDownLatch dataReady = new CountDownLatch(1);

		public void setData(byte[] data) {
			this.data = data;
			dataReady.countDown();
		}

		@Override
		public int read() {
			
			if(data == null){
				
				try {
					// Waits at most timeoutMs plus 30000 ms, so 30000 ms when no timeout was set.
					dataReady.await(timeoutMs + 30000L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}finally{
					
					// A timeout or interrupt with no reply still yields a 503 response carrying
					// 528, so the caller gets a response it can parse.
					if(data == null){
						
						String errorStr = buildErrorResponse(528);
						data = errorStr.getBytes();
					}
				}
			}
			
			// Masks to 0..255, so a 0xFF byte is not mistaken for the -1 end of stream.
			if (readPos < data.length)
				return 0x000000FF & data[readPos++];
			else
				return -1;
		}
	}
	
	/**
	 * headerPos is the index of the last '\n' consumed; bodyStart is the index after the blank
	 * line, or 0 until the headers end.
	 */
	public class RequestOutputStream extends OutputStream {

		private ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
		private int bodyStart = 0;
		private int contentLength = 0;

		private int headerPos = -1;
		
		private int https = 0;		//false

		@Override
		public void write(int oneByte) {

			buffer.append(oneByte);
		}
		
		@Override
		public void flush() {

			WnsClientLog.d("WnsSocket", "flush! do parseBuf now.");
			processRequest();
		}

		@Override
		public void close() throws IOException {

			super.close();
			
			flush();
			
			if(bodyStart <= 0)
				throw new IllegalArgumentException("there is no http head?");
		}
		
		private boolean isIpAddress(String ip)
		{
			return ip.matches("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)");
		}
		
		private String rewriteHostHeader(String hostLine)
		{
			if(TextUtils.isEmpty(hostLine))
				return null;
			
			String key = "Host:";

			if (hostLine.startsWith(key) || hostLine.toLowerCase().startsWith(key.toLowerCase())) {
				
				String ip = hostLine.substring(key.length()).trim();
				
				if(TextUtils.isEmpty(ip))
				{
					WnsClientLog.e("WnsSocket", "get ip address from host header is empty.");
				}
				
				if(isIpAddress(ip))
				{
					String newHostAndPort = HostMapping.lookup(ip);
					
					// When no mapping exists, the line is kept and the address becomes the host; a
					// report is sent and the config is reloaded. Returning null makes readLine
					// advance past the original line.
					if(TextUtils.isEmpty(newHostAndPort))
					{
						WnsClientLog.e("WnsSocket", "ip address [" + ip + "] corresponding host is empty.hostline = " + hostLine);
						RequestParams params = ConfigManager.getInstance().newRequestParams();
						params.setValue(9, Integer.valueOf(10000));
						params.setValue(10, "wns.http.hostmapping");
						params.setValue(12, Integer.valueOf(0));
						params.setValue(11, Integer.valueOf(0));
						ConfigManager.getInstance().report(params);
						ConfigManager.getInstance().reload();
						ConfigManager.getInstance().flush();
						
						host = ip;
						
						return null;
					}
					else
					{
						host = newHostAndPort;
					}
					
					StringBuffer strBuffer = new StringBuffer();
					strBuffer.append(key).append(' ').append(newHostAndPort).append('\r').append('\n');
					
					String newHostLine = strBuffer.toString();
					
					// 生成新的buf
					byte[] oldBytes = buffer.buffer();
					ByteArrayBuffer newBuffer = new ByteArrayBuffer(1024);

					// 首先复制hostLine之前的部分
					newBuffer.append(oldBytes, 0, headerPos + 1);

					// 然后添加新的hostLine
					newBuffer.append(newHostLine.getBytes(), 0, newHostLine.length());

					// 然后添加原来hostLine以外的部分
					int startPos = headerPos + 1 + hostLine.length();
					// The old line ends at headerPos + hostLine.length() because hostLine includes
					// its CRLF; all bytes after it follow the new line.
					newBuffer.append(oldBytes, startPos, buffer.length() - startPos);

					buffer = newBuffer;
					
					// Returning the new line makes readLine advance headerPos by its length, onto
					// its '\n' in the rebuilt buffer.
					return newHostLine;
				}
				else
				{
					host = ip;
					return hostLine;
				}
			}
			
			return null;
		}

		/**
		 * Returns the next CRLF-terminated line after headerPos, CRLF included. Returns null once
		 * the headers have ended or no full line is buffered yet.
		 */
		private String readLine() {

			byte[] buf = null;

			if (bodyStart > 0) {
				return null;
			}

			buf = buffer.buffer();

			int pos = headerPos + 1;

			// Only the bytes written so far count; the backing array is longer.
			int written = buffer.length();
			while (true) {
				if (pos < 0 || pos >= written)
					break;

				if (buf[pos] == '\n') {
					if (pos - 1 >= 0 && buf[pos - 1] == '\r') {
						break;
					}
				}
				pos++;
			}

			// No whole line yet: it is read on a later flush.
			if (pos >= written)
				return null;

			String str = null;

			if (pos > (headerPos + 1)) {
				// Length pos - headerPos runs from headerPos + 1 through the '\n', so the string
				// keeps its CRLF.
				str = new String(buf, headerPos + 1, pos - headerPos);
			}

			String newHeaderStr = rewriteHostHeader(str);
			if(!TextUtils.isEmpty(newHeaderStr))
			{
				// For an unchanged line this is the same as headerPos = pos; for a rewritten Host
				// line it lands on the new '\n'.
				headerPos += newHeaderStr.length();
				str = newHeaderStr;
			}
			else
			{
				headerPos = pos;
			}

			// A bare CRLF ends the headers; with headerPos 119 on its '\n', the body starts at
			// 120.
			if ("\r\n".equals(str)) {
				bodyStart = headerPos + 1;
			}

			return str;
		}
		
		/**
		 * Takes the text between the first two spaces, cut at '?'. For "GET /cgi/x?a=1 HTTP/1.1",
		 * firstSpace is 3, q is 10 and secondSpace is 14, giving "/cgi/x". With no second space,
		 * cgiPath is left unchanged.
		 */
		private void parseRequestLine(String str) {
			
			if(TextUtils.isEmpty(str)){
				WnsClientLog.e("WnsSocket", "dealCgi param is empty");
				return;
			}

			try {

				int firstSpace = str.indexOf(' ');
				int secondSpace = str.indexOf(' ', firstSpace + 1);
				int q = str.indexOf("?", firstSpace + 1);

				int start = firstSpace + 1;
				int end = secondSpace;
				
				if (q > 0 && secondSpace > q) end = q;

				if (start < end && start > 0) 
					cgiPath = str.substring(start, end);

			} catch (Exception e) {

				WnsClientLog.e("WnsSocket", "line [" + str + "], exception err: " + e.toString());
			}

		}

		/**
		 * Runs on every flush and returns at once when the headers are already parsed. Otherwise
		 * it reads lines until none is complete, and sends only once the blank line and the full
		 * body are buffered.
		 */
		private void processRequest() {

			if (bodyStart > 0)
				return;

			String requestLine = readLine();
			parseRequestLine(requestLine);

			String str = requestLine;

			for (; !TextUtils.isEmpty(str); str = readLine()) {

				String key = "Transfer-Encoding:";
				String tmpStr = str.trim();
				// Chunked bodies and Expect handshakes end the request with an exception.
				if (tmpStr.startsWith(key)) {
					throw new IllegalArgumentException("wns sdk not support Transfer-Encoding  now");
				}

				key = "Expect:";
				if (tmpStr.startsWith(key)) {
					throw new IllegalArgumentException("wns sdk not support Expect  now");
				}

				key = "Content-Length:";
				try {
					if (tmpStr.startsWith(key)) {
						// A non-numeric value is only printed, and contentLength keeps its
						// previous value.
						contentLength = Integer.valueOf(extractHeader(tmpStr, key));
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				key = "wns-http-internal-req-cmd:";
				if (tmpStr.startsWith(key)) {
					reqCmd = extractHeader(tmpStr, key);
					continue;
				}
				
				key = "wns-https-flag:";
				if (tmpStr.startsWith(key)) {
					https = 0x1;
					continue;
				}
			}

			if (bodyStart <= 0)
				return;
			if (contentLength > 0) {
				byte[] body = buffer.toByteArray();
				int bodyLen = body == null ? 0 : body.length;
				// Body bytes are those past the blank line. With bodyStart 120 in a 150-byte
				// buffer that gives 30, below a Content-Length of 50, so the request waits.
				bodyLen = bodyLen - bodyStart;
				WnsClientLog.d("WnsSocket", "content length=" + contentLength + ",body len=" + bodyLen);
				if (bodyLen < contentLength) {
					WnsClientLog.d("WnsSocket", "not finish http req data,retry later.");
					// This makes the next flush reparse every header from the start. The rewritten
					// Host line no longer holds a bare address, so it is not rewritten again.
					bodyStart = 0;
					contentLength = 0;
					headerPos = -1;
					return;
				} else {
					WnsClientLog.v("WnsSocket", "finish http req data,send request now.");
				}
			}
			if(TextUtils.isEmpty(reqCmd)){
				// Without a command header, the command is host followed by path;
				// "api.example:8080" with "/cgi/x" gives "api.example:8080/cgi/x".
				reqCmd = host + cgiPath;
			}

			sendRequest();
		}

		private String extractHeader(String param, String key) {

			int keyPos = param.indexOf(key);
			return param.substring(keyPos + key.length()).trim();
		}

		private void sendRequest() {
			byte[] buff = buffer.toByteArray();
			// Only the first 200 bytes are logged, but the whole buffer, headers included, is
			// sent.
			final String content = buff == null ? "" : new String(buff, 0, buff.length > 200 ? 200 : buff.length);
			if (buff != null)
				WnsClientLog.i("WnsSocket", "***   WNS_HTTP Request Begin: cmd=" + reqCmd + ",content len=" + buff.length + ",content=" + content + ".");
			else
				WnsClientLog.i("WnsSocket", "***   WNS_HTTP Request Begin: cmd=" + reqCmd + ",content len=0");
			
			int tOut = (timeoutMs==0)?60000:(int) timeoutMs;
			
			wnsService.sendRequest(reqCmd, tOut, buff, https, new IWnsCallback.WnsTransferCallback() {

				@Override
				public void onTransferFinished(IWnsResult.IWnsTransferResult result) {

					int resultCode = result.getWnsCode();
					WnsClientLog.i("WnsSocket", "***   WNS_HTTP Response  cmd=" + reqCmd + " wnsCode:" + resultCode + 
							" bizCode:" + result.getBizCode() + " msg:" + result.getErrMsg() + "   ***");
					
					byte[] datas = result.getBusiBuffer();
				
					// A success code with an empty payload becomes 601, so the client gets an
					// error response rather than an empty stream.
					if(resultCode == 0 && (datas == null || datas.length==0)){
						Log2.error("WnsSocket", "wns rsp bizbuf is empty, so reset resultCode = " + 601);
						resultCode = 601;
					}
					
					if(resultCode == 0)
						responseStream.setData(datas);
					else{
						String errorResp = buildErrorResponse(resultCode);
						// Both branches call setData, which releases any read blocked on the
						// latch.
						responseStream.setData(errorResp.getBytes());
					}
				}
			});
		}

	}
	
	public void setTimeout(long t){
		timeoutMs = t;
	}
}
