/*
 * Log priority and tag read by the request-logging interceptor.
 */
package com.qihoo.accountcenter.http;

final class LogConfig
{
	int level;
	String tag;
}
