/*
 * Connects the web layer to the beacon scanner and to local notifications through Capacitor. load
 * starts BeaconScannerService and registers a receiver that turns its ranged-beacon broadcasts
 * into "beaconFound" events for JavaScript. startScan and stopScan send package-scoped broadcasts
 * that the service's own receiver acts on. initialize walks the permission aliases one at a time,
 * and each permission callback re-enters that walk until location is settled. sendNotification
 * shows a local notification with a Base64 image and an HTML body, asking for notification
 * permission first where the platform requires it.
 */
package es.gallevan.beacon;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.drasaRex.app.R;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "BeaconRangerPlugin",
    permissions = {
        @Permission(
            alias = "location",
            strings = {Manifest.permission.ACCESS_FINE_LOCATION}
        ),
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        ),
        @Permission(
            alias = "notification",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        ),
        @Permission(
            alias = "foreground",
            strings = {Manifest.permission.FOREGROUND_SERVICE}
        )
    }
)
public class BeaconRangerPlugin extends Plugin {

    private static final String CHANNEL_ID = "default_channel_id";
    private static final String CHANNEL_NAME = "Default Channel";
    // Registered in load; requestPermissionsSequentially uses it to open the system prompt for
    // turning Bluetooth on.
    private ActivityResultLauncher<Intent> activityResultLauncher;

    private PluginCall savedCall;

    // BeaconScannerService broadcasts this action when it ranges a beacon.
    public static final String ACTION_BEACON_RANGED = "es.gallevan.ibeacon.ACTION_BEACON_RANGED";
    private BroadcastReceiver beaconReceiver;

    @Override
    public void load() {
        activityResultLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result is looked at, and its data goes nowhere, so nothing in the
                    // permission walk waits on the user's Bluetooth answer.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                    }
                }
            }
        );

        Context context = getContext();
        Intent serviceIntent = new Intent(context, BeaconScannerService.class);
        // Starting the service runs its onCreate, which registers the receiver that startScan and
        // stopScan broadcast to.
        context.startService(serviceIntent);

        // Register the BroadcastReceiver to listen for beacon ranging events
        IntentFilter filter = new IntentFilter(ACTION_BEACON_RANGED);
        beaconReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits the action, so this check only guards against a null
                // or foreign intent.
                if (intent != null && ACTION_BEACON_RANGED.equals(intent.getAction())) {
                    // The service fills this extra from the ranged beacon's third identifier, sent
                    // as a string.
                    String minor = intent.getStringExtra("minor");
                    JSObject eventData = new JSObject();
                    eventData.put("minor", minor);
                    notifyListeners("beaconFound", eventData);
                }
            }
        };
        // Not exported, so only broadcasts from this app arrive; the service addresses them with
        // setPackage.
        ContextCompat.registerReceiver(getContext(), beaconReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        // Pairs with the registration in load; without it the receiver would outlive the plugin.
        getContext().unregisterReceiver(beaconReceiver);
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        try {
            initializePlugin();
            // When any alias is missing this returns at once, and the call is settled later from a
            // permission callback through savedCall.
            requestPermissionsSequentially(call);
            savedCall = call;
        } catch (Exception e) {
            System.out.println("Error "+ e.getMessage());
            // The exception message is passed to JavaScript as the rejection reason.
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void sendNotification(PluginCall call) {
        // The same call continues in permissionCallback once the user answers. Below API 33 the
        // permission does not exist and notifications need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notification") != PermissionState.GRANTED) {
            // The call is parked by Capacitor and handed to permissionCallback, named here as a
            // string, once the user answers.
            requestPermissionForAlias("notification", call, "permissionCallback");
        } else {
            showNotification(call);
        }
    }

     // Checks the alias again, because the user may have refused the prompt.
     @PermissionCallback
    private void permissionCallback(PluginCall call) {
        if (getPermissionState("notification") == PermissionState.GRANTED) {
            showNotification(call);
        } else {
            call.reject("Permission not granted");
        }
    }

    private void showNotification(PluginCall call) {
        // The image is expected as text with a header before a comma, such as a data URL;
        // decodeBase64ToBitmap keeps only the part after the first comma.
        String imageBase64 = call.getString("image");
        String title = call.getString("title");
        String body = call.getString("body");
        String id = call.getString("id");
        Log.d("NOTIFICATION",imageBase64 +title+ body);

        Context context = getContext();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call is allowed; Android keeps an existing channel
            // with this ID and only refreshes its name and description.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Canal de notificaciones predeterminado");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Opens the app's MainActivity, found by name, and passes the caller's id back as the
        // "notificationId" extra.
        Intent intent = new Intent(context, getMainActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("notificationId", id);

        // The request code comes from the id, so each id gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT swaps in the new extras when an id is reused. For example, ids "a"
        // and "b" give request codes 97 and 98.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            generateUniqueIntFromString(id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Convert Base64 image to Bitmap
        Bitmap bitmap = decodeBase64ToBitmap(imageBase64);

        // Usar Html.fromHtml con compatibilidad hacia versiones anteriores
        Spanned htmlBody;
        // The mode-taking overload exists from API 24; older releases fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlBody = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlBody = Html.fromHtml(body);
        }

        // The same bitmap serves as the collapsed large icon and as the expanded big picture.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(htmlBody)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLargeIcon(bitmap) // Icono mediano a la izquierda de la notificación expandida
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap) // Imagen grande en la notificación expandida
                        .bigLargeIcon((Bitmap) null)); // Ocultar el ícono mediano cuando la notificación está expandida

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Verifica permisos antes de mostrar la notificación
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The hashed id is also the notification ID, so posting again with the same id
            // replaces the earlier notification.
            notificationManager.notify(generateUniqueIntFromString(id), builder.build());
            call.resolve();
        } else {
            call.reject("Permission not granted");
        }
    }

    // String.hashCode gives equal strings the same int, so repeat ids line up, while two different
    // ids can still collide; a null id throws NullPointerException.
    private int generateUniqueIntFromString(String id) {
        // Convierte el ID en un hash code
        return id.hashCode();
    }

    // Only the text after the first comma is decoded. Input with no comma leaves one array
    // element, so index 1 throws ArrayIndexOutOfBoundsException. Base64.decode throws
    // IllegalArgumentException on malformed text, and decodeByteArray returns null when the bytes
    // are not an image.
    private Bitmap decodeBase64ToBitmap(String base64Str) {
        String[] strings = base64Str.split(",");
        byte[] decodedBytes = Base64.decode(strings[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }



// Resolves as soon as the broadcast is sent, without waiting for the service to begin monitoring.
@PluginMethod
public void startScan(PluginCall call) {
    String major = call.getString("major");
    startScanning(major);
    call.resolve();

}

// Sends the stop action only; the service ignores it until a region has been started.
@PluginMethod
public void stopScan(PluginCall call) {
    Context context = getContext();
    Intent intent = new Intent(BeaconScannerService.ACTION_STOP_MONITORING);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
    call.resolve();

}

private void initializePlugin() {
    Log.i("BeaconRanger", "initialize");
}

// setPackage keeps the broadcast inside this app, so the service's non-exported receiver can get
// it.
private void startScanning(String major) {
    Context context = getContext();
    Intent intent = new Intent(BeaconScannerService.ACTION_START_MONITORING);
    intent.setPackage(context.getPackageName());
    intent.putExtra("major", major);
    context.sendBroadcast(intent);
}

// Order is notification (API 33+), Bluetooth permissions (API 31+), Bluetooth enabled check (API
// 23+), foreground service (API 28+), then location. A missing alias triggers a request and
// returns; its callback starts again from the top, so aliases already granted are skipped. On API
// 34 with only location missing, for example, control reaches the location request straight away.
private void requestPermissionsSequentially(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (getPermissionState("notification") != PermissionState.GRANTED) {
            Log.d("PERMISSION","notification: "+ getPermissionState("notification"));
            requestPermissionForAlias("notification", call, "notificationPermsCallback");
            return;
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            Log.d("PERMISSION","bluetooth: "+ getPermissionState("bluetooth"));
            requestPermissionForAlias("bluetooth", call, "bluetoothPermsCallback");
            return;
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // The enable prompt is launched without returning, so the walk goes on to the next
        // permission while the prompt is showing.
        BluetoothManager bluetoothManager = getContext().getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.d("BLUETHOTH", "Su dispositivo no es compatible con Bluetooth.");
        } else if (!bluetoothAdapter.isEnabled()) {
            // Intenta activar el Bluetooth
            Log.d("BLUETHOTH", "Bluetooth no esta activado");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityResultLauncher.launch(enableBtIntent);
        }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (getPermissionState("foreground") != PermissionState.GRANTED) {
            Log.d("PERMISSION","foreground: "+ getPermissionState("foreground"));
            requestPermissionForAlias("foreground", call, "foregroundPermsCallback");
            return;
        }
    }

    // The last step; the call is resolved here only when every earlier step passed without a
    // request.
    if (getPermissionState("location") != PermissionState.GRANTED) {
        Log.d("PERMISSION","location: "+ getPermissionState("location"));
        requestPermissionForAlias("location", call, "locationPermsCallback");
    } else {
        call.resolve();
    }
}

// Each of these callbacks re-enters the walk on success and rejects savedCall on denial, which
// ends the walk.
@PermissionCallback
private void notificationPermsCallback(PluginCall call) {
    if (getPermissionState("notification") == PermissionState.GRANTED) {
        requestPermissionsSequentially(call);
    } else {
        handlePermissionDenied("notification");
        savedCall.reject("Notification permission denied");
    }
}

@PermissionCallback
private void bluetoothPermsCallback(PluginCall call) {
    if (getPermissionState("bluetooth") == PermissionState.GRANTED) {
        requestPermissionsSequentially(call);
    } else {
        handlePermissionDenied("bluetooth");
        savedCall.reject("Bluetooth permission denied");
    }
}

@PermissionCallback
private void foregroundPermsCallback(PluginCall call) {
    if (getPermissionState("foreground") == PermissionState.GRANTED) {
        requestPermissionsSequentially(call);
    } else {
        handlePermissionDenied("foreground");
        savedCall.reject("Foreground service permission denied");
    }
}

// Location is the last alias, so granting it resolves savedCall directly.
@PermissionCallback
private void locationPermsCallback(PluginCall call) {
    if (getPermissionState("location") == PermissionState.GRANTED) {
        savedCall.resolve();
    } else {
        handlePermissionDenied("location");
        savedCall.reject("Location permission denied");
    }
}

private void handlePermissionDenied(String permissionAlias) {
    // Registra en el log el permiso denegado
    Log.d("PERMISSION", permissionAlias + " permission denied");
}

// Looks up the class "<package>.MainActivity" by reflection; it returns null when no such class
// can be loaded.
private Class<?> getMainActivityClass() {
    try {
        // Obtener el nombre del paquete dinámicamente
        String packageName = getContext().getPackageName();
        // Construir el nombre de la clase completamente calificado
        String className = packageName + ".MainActivity";
        // Cargar la clase
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        e.printStackTrace();
        return null;
    }
}

}
