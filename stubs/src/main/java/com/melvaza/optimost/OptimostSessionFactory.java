/* Stand-in for the Optimost A/B-testing client (sign-in), written from the project's callers. */
package com.melvaza.optimost;

import com.melvaza.optimost.client.OptimostClientException;
import com.melvaza.optimost.client.OptimostClientResponse;
import com.melvaza.optimost.util.AccountMcaEnablePair;
import com.melvaza.optimost.util.KeySecretPair;
import com.melvaza.sharedutils100.http.HttpUtil;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

/**
 * Opens sessions on the accounts kept in {@code <optimost.root>/accounts.properties}:
 * account.&lt;key&gt;.secret, account.&lt;key&gt;.id, account.&lt;key&gt;.mca (true/false),
 * account.&lt;key&gt;.apiUser and account.&lt;key&gt;.apiUserSecret (the account's API user), and
 * user.&lt;name&gt;.secret for each user who may sign in.
 */
public class OptimostSessionFactory {

    private Configuration mConfiguration = new Configuration();

    public void configure(Configuration configuration) {
        mConfiguration = configuration;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /** True when the data folder can be used. */
    public boolean isAvailable() {
        File root = OptimostStore.root();
        return root.isDirectory() && root.canWrite();
    }

    public void validateAccount(KeySecretPair accountPair) {
        accountId(accountPair);
    }

    public AccountMcaEnablePair getOptimostAPIJson(KeySecretPair accountPair) {
        String id = accountId(accountPair);
        Properties accounts = OptimostStore.accounts();
        String prefix = "account." + accountPair.getKey() + ".";
        AccountMcaEnablePair pair = new AccountMcaEnablePair();
        pair.setAccountId(id);
        pair.setMcaEnabled(Boolean.parseBoolean(accounts.getProperty(prefix + "mca")));
        pair.setUserName(accounts.getProperty(prefix + "apiUser"));
        pair.setUserSecret(accounts.getProperty(prefix + "apiUserSecret"));
        return pair;
    }

    public OptimostSession openSession(KeySecretPair accountPair, KeySecretPair userPair) {
        String id = accountId(accountPair);
        String secret = (userPair == null) ? null : OptimostStore.accounts().getProperty("user." + userPair.getKey() + ".secret");
        if (secret == null || !secret.equals(userPair.getSecret())) {
            throw fault(402, "Invalid user name or secret");
        }
        return new OptimostSession(new OptimostTicket(accountPair.getKey(), id, userPair), mConfiguration);
    }

    public OptimostSession openSession(KeySecretPair accountPair, String userName, String password) {
        return openSession(accountPair, new KeySecretPair(userName, password));
    }

    public OptimostSession openSession(OptimostTicket ticket) {
        if (ticket == null) {
            throw fault(400, "No ticket");
        }
        ticket.setLastAccessedTime(System.currentTimeMillis());
        return new OptimostSession(ticket, mConfiguration);
    }

    private String accountId(KeySecretPair accountPair) {
        if (!isAvailable()) {
            throw new OptimostClientException("Service not available: " + mConfiguration.getServiceUrl(), null);
        }
        Properties accounts = OptimostStore.accounts();
        String secret = (accountPair == null) ? null : accounts.getProperty("account." + accountPair.getKey() + ".secret");
        if (secret == null || !secret.equals(accountPair.getSecret())) {
            throw fault(402, "Invalid account key or secret");
        }
        return accounts.getProperty("account." + accountPair.getKey() + ".id", accountPair.getKey());
    }

    static OptimostClientException fault(int code, String message) {
        OptimostClientResponse.Message m = new OptimostClientResponse.Message(code, message);
        return new OptimostClientException(message, new HttpUtil.Response(code, code + " " + message, Collections.singletonList(m)));
    }
}
