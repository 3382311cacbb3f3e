package com.norvonia.radsathd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Las notificaciones llegan con el extra "ver"; el servicio arranca con la app
        startService(new Intent(this, Servicio.class));
    }
}
