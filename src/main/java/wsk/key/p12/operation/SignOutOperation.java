/*
 * Operation that signs out by calling logout on the injected authentication provider; its Dagger
 * provider fills that field after construction.
 */
package wsk.key.p12.operation;

import javax.inject.Inject;

import wsk.key.p12.auth.AuthenticationProvider;

public class SignOutOperation extends Operation<Void>
{
    @Inject AuthenticationProvider _authenticationProvider;

    
    protected SignOutOperation()
    {
        super(true);
    }
    
    @Override
    protected void doWork() throws Throwable
    {
        _authenticationProvider.logout();
    }

}
