package com.qihoo.accountcenter.aidl;

interface IAccountService
{
	int getUserList(String appKey, String sign, int max, out String[] result);

	int login(String key, String acc_name, String sign, int acc_type, String credential, String authParams, out String[] result);

	int logout(String key, String acc_name, String sign, out String[] result);

	int register(String key, String acc_name, String sign, int acc_type, String tryAccount, String registerParams, out String[] result);
}
