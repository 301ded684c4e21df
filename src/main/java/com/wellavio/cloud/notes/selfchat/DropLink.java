/*
 * An activity with one link button that starts OAuth2 sign-in on the session of
 * Global.globalObj.mApi. On every resume it first runs Global.globalObj.whileOnResume and then
 * checks isLoggedIn. Once signed in, it starts MainActivity and finishes itself so it does not
 * stay on the back stack.
 */
package com.wellavio.cloud.notes.selfchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class DropLink extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_link);
        findViewById(R.id.drop_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.globalObj.mApi.getSession().startOAuth2Authentication(DropLink.this);
            }
        });

    }
    @Override
    protected void onResume() {
        // Runs before isLoggedIn so that the check sees any state that whileOnResume updates.
        Global.globalObj.whileOnResume();
        if (Global.globalObj.isLoggedIn()) {
            Intent mainintent=new Intent(this,MainActivity.class);
            startActivity(mainintent);
            finish();
        }
        super.onResume();
    }


}
