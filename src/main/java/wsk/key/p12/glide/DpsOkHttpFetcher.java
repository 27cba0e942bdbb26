/*
 * Glide calls loadData on a worker thread to open the response stream. It calls cleanup once it is
 * done, and may call cancel from another thread while the request is in flight. Request headers
 * come from the app's HttpUtils builder first, then the URL's own headers are added to them.
 */
package wsk.key.p12.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import wsk.key.p12.MainApplication;
import wsk.key.p12.utils.HttpUtils;

/**
 * Fetches an image URL through the app's shared OkHttp client, with the app's standard request
 * headers plus the URL's own headers.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

	private final GlideUrl _url;
	private InputStream _stream;
	private ResponseBody _responseBody;
	/**
	 * Volatile because cancel reads it from a thread other than the one running loadData.
	 */
	private volatile Call _call;

	public DpsOkHttpFetcher(GlideUrl url) {
		_url = url;
	}

	@Override
	public InputStream loadData(Priority priority) throws Exception {
		// Looks up HttpUtils from the application graph on each load, so the client and standard
		// headers are always the current ones.
		HttpUtils httpUtils = MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class);
		Request.Builder requestBuilder = httpUtils.createRequestBuilder().url(_url.toStringUrl());
		for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
			// addHeader appends, so a URL header with the same name as a standard one is sent
			// twice rather than replacing it.
			requestBuilder.addHeader(header.getKey(), header.getValue());
		}
		Request request = requestBuilder.build();

		_call = httpUtils.getHttpClient().newCall(request);
		Response response = _call.execute();
		// The body is stored before the status check, so cleanup still closes it when a failed
		// response throws.
		_responseBody = response.body();
		if (!response.isSuccessful()) {
			throw new IOException("Request failed with code: " + response.code() + " for " + _url.toStringUrl());
		}

		long contentLength = _responseBody.contentLength();
		// The wrapper lets a stream cut short be detected against the declared content length.
		_stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), contentLength);
		return _stream;
	}

	@Override
	public void cleanup() {
		// Each close is tried separately, so a failure closing the stream still lets the body be
		// closed.
		try {
			if (_stream != null) {
				_stream.close();
			}
		} catch (IOException e) {
			// Ignored
		}
		try {
			if (_responseBody != null) {
				_responseBody.close();
			}
		} catch (IOException e) {
			// Ignored
		}
	}

	@Override
	public String getId() {
		// The cache key also serves as the fetcher's id.
		return _url.getCacheKey();
	}

	@Override
	public void cancel() {
		// Reads the field once, so a concurrent change between the null check and the cancel
		// cannot cause a null dereference.
		Call call = _call;
		if (call != null) {
			call.cancel();
		}
	}
}
