/*
 * Apache HTTP request interceptor that reads the host HttpHelper's logConfig on every request. If
 * that config is set and Android logging is enabled for its tag and level, it logs HttpHelper's
 * description of URI requests, so config changes apply at once.
 */
package com.qihoo.accountcenter.http;

import android.util.Log;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class LoggingRequestInterceptor implements HttpRequestInterceptor
{
	final HttpHelper host;
	
	LoggingRequestInterceptor(HttpHelper host)
	{
		this.host = host;
	}

	public final void process(HttpRequest request, HttpContext context)
	{
		LogConfig lc = this.host.logConfig;
		
		if ((lc != null) && (Log.isLoggable(lc.tag, lc.level)) && ((request instanceof HttpUriRequest)))
		{
			HttpUriRequest httpRequest = (HttpUriRequest)request;
			
			Log.println(lc.level, lc.tag, HttpHelper.describeRequest(httpRequest));
		}
	}
}
