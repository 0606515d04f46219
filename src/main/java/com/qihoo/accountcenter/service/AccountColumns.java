/*
 * Column lists for account-table queries; AccountBinder reads values by index, so their order
 * matters.
 */
package com.qihoo.accountcenter.service;

final class AccountColumns
{
	static final String[] idProjection = { "id" };
	static final String[] accountProjection = { "account", "qid", "qt" };
	static final String[] idByQidProjection = { "id" };
	static final String[] accountNameProjection = { "account" };
	static final String[] fullProjection = { "id", "account", "qid", "qt" };
}
