/*
 * Creates or updates an Android account of the given type, named by the mail address, and stores
 * the password and login token on it. A new account is added explicitly with the password. An
 * existing account with the same name only gets its password replaced.
 */
package com.garlano.ferrero.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountManagerSync {
	
	public static void NativeUpdateAccount(Context context,String accountType,String loginToken, String mail,String password) {
	    AccountManager manager = AccountManager.get(context);
	    Account account = null;
	    Account[] list = manager.getAccountsByType(accountType);
	    
	    // An empty list and a list without a matching name both end the same way: a new account is
	    // added with the password and no extras bundle.
	    if (list.length>0) {
	      	for (Account a : list) {
	        	if (a.name.equals(mail)) {
	          		account = a;
	          		break;
	        	}
	      	}
	      	if (account == null) {
	      		account = new Account(mail, accountType);
	            manager.addAccountExplicitly(account, password, null);
	        }
	      	else{
	      		manager.setPassword(account,password);
	      	}
	    } 
	    else {
	    	account = new Account(mail, accountType);
            manager.addAccountExplicitly(account, password, null);
      	}
	    // Runs for both new and existing accounts. The account type is also used as the auth token
	    // type, so the token is stored under that type.
	    manager.setAuthToken(account, accountType, loginToken);
	}
}
