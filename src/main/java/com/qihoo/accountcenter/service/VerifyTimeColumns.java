/*
 * Projection selecting only the verify_time column.
 */
package com.qihoo.accountcenter.service;

final class VerifyTimeColumns
{
	static final String[] verifyTimeProjection = { "verify_time" };
}
