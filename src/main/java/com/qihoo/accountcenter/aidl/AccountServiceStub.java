package com.qihoo.accountcenter.aidl;

/**
 * The binder that AccountService hands to client apps: IAccountService.Stub is generated from
 * IAccountService.aidl at build time.
 */
public abstract class AccountServiceStub extends IAccountService.Stub
{
}
