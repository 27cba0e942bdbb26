/*
 * Operation that signs in by passing the stored username, password and token to the injected
 * authentication provider.
 */
package wsk.key.p12.operation;

import javax.inject.Inject;

import wsk.key.p12.auth.AuthenticationProvider;

public class SignInOperation extends Operation<Void>
{
    @Inject AuthenticationProvider _authenticationProvider;

    private final String _username;
    private final String _password;
    private final String _token;
    
    protected SignInOperation(String username, String password, String token)
    {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        // Sets the inherited _isCancelable flag after super(true) has run, so the constructor's
        // value overrides any default set in Operation.
        this._isCancelable = true;
    }
    
    
    
    @Override
    protected void doWork() throws Throwable
    {
        _authenticationProvider.authenticate(_username, _password, _token);
    }

}
