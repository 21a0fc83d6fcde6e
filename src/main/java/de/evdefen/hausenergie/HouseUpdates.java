/*
 * Checks the fixed UPDATE_URL for a newer build of the app, stores the APK in the cache folder,
 * and opens the Android installer only after a local data backup has been written and read back.
 * show(), checkNow() and checkAutomatic() all lead into download(), which runs on a single worker
 * thread. It writes the file atomically, compares package, signer and version with the installed
 * app, and keeps the accepted file and its SHA-256 as the candidate. review() then offers
 * install(), which checks the candidate's hash and signature again before and after the backup.
 * The downloading and closed flags are shared by the worker and the UI thread, and close() stops
 * the worker and silences later dialogs.
 */
package de.evdefen.hausenergie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class HouseUpdates {
    public static final String UPDATE_URL = "https://updates.example/b-software/updates/ha.apk";
    /**
     * Request code for the unknown-sources settings screen; onActivityResult() recognises the
     * return from that screen only by this value.
     */
    private static final int INSTALL_PERMISSION = 15130;
    private final Activity activity; private final SharedPreferences prefs;
    private final HouseStore store; private final Supplier<String> installId;
    private final BooleanSupplier draftClear; private Consumer<String> backupListener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by the worker thread and read on the UI thread by review() and install(); the hash
     * is empty while no candidate exists, so an old hash cannot match a new file.
     */
    private File candidate; private PackageInfo candidateInfo; private String candidateHash="";
    /**
     * Volatile so the UI thread sees the worker's changes: downloading blocks a second check and
     * any install during a check, and closed stops all later UI callbacks.
     */
    private volatile boolean downloading; private volatile boolean closed;

    public HouseUpdates(Activity activity, HouseStore store, Supplier<String> installId, BooleanSupplier draftClear) {
        this.activity=activity; this.store=store; this.installId=installId;
        this.draftClear=draftClear; prefs=activity.getSharedPreferences("haus-update",Context.MODE_PRIVATE);
    }
    public void setBackupListener(Consumer<String> listener){backupListener=listener;}

    public void show(){
        LinearLayout box=new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24,16,24,16); TextView info=new TextView(activity);
        info.setText(HouseLanguage.format("Alle Programmupdates liegen im gemeinsamen Ordner. Haus-A lädt ha.apk, prüft Paketkennung, ursprüngliche Signatur und höhere Version. Vor der Installation wird eine geprüfte Datensicherung erstellt. Android benötigt weiterhin deine Installationsbestätigung.\n\n{p0}", UPDATE_URL));
        info.setTextSize(16); box.addView(info); CheckBox auto=new CheckBox(activity);
        auto.setText(HouseLanguage.ui("Automatisch nach Programmupdates suchen"));
        // The checkbox starts from the stored "automatic" flag, which checkAutomatic() reads; it
        // defaults to off.
        auto.setChecked(prefs.getBoolean("automatic",false));
        // If the preference cannot be committed, the listener is detached while the box is reset
        // and attached again afterwards. Otherwise the reset would fire the listener again and try
        // to store the old value.
        auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){public void onCheckedChanged(CompoundButton buttonView,boolean checked){if(!prefs.edit()
            .putBoolean("automatic",checked).commit()){auto.setOnCheckedChangeListener(null);auto.setChecked(!checked);auto.setOnCheckedChangeListener(this);error(new IOException("Die Updateeinstellung konnte nicht gespeichert werden."));}}});
        box.addView(auto);
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Programmupdates")).setView(box)
            .setPositiveButton(HouseLanguage.ui("Update jetzt suchen und starten"),(d,w)->checkNow())
            .setNegativeButton(HouseLanguage.ui("Zurück"),null).show();
    }

    public void checkNow(){
        // Only one check may run, because download() resets the shared candidate fields that a
        // running check may still write.
        if(downloading){Toast.makeText(activity,HouseLanguage.ui("Eine Updateprüfung läuft bereits."),Toast.LENGTH_SHORT).show();return;}
        download(UPDATE_URL,false);
    }

    public void checkAutomatic(){
        if(closed||downloading||!prefs.getBoolean("automatic",false))return;
        // lastAutomatic is saved before downloading, so a failed check still counts toward the
        // wait.
        long now=System.currentTimeMillis(),last=prefs.getLong("lastAutomatic",0L);
        // Checks are spaced by 86,400,000 ms (24 hours). With last=1,000 and now=50,000,000 the
        // check is skipped; if the clock moved backwards (now<last), a check runs at once.
        if(now>=last&&now-last<86_400_000L)return;
        if(!prefs.edit().putLong("lastAutomatic",now).commit())return; download(UPDATE_URL,true);
    }

    private void download(String url,boolean automatic){
        // Clearing the candidate first means a dialog left over from an earlier check cannot
        // install a file that this check is replacing.
        downloading=true; candidate=null; candidateInfo=null; candidateHash="";
        if(!automatic)Toast.makeText(activity,HouseLanguage.ui("APK wird geladen und geprüft …"),Toast.LENGTH_LONG).show();
        // HouseUpdatePolicy.homepageUrl runs before the download, so any exception it throws stops
        // the download before it starts and ends in the catch below.
        worker.submit(()->{try{HouseUpdatePolicy.homepageUrl(url);byte[] bytes=HouseTransport
                    .downloadApk(url);
                // After close() the result is dropped before anything is written to disk.
                if(closed)return; File dir=new File(activity.getCacheDir(),"haus-updates")
                    ; if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Der Updateordner konnte nicht angelegt werden.");
                File file=new File(dir,"haus-update.apk"); AtomicFile out=new AtomicFile(file);
                FileOutputStream stream=null;
                // AtomicFile replaces haus-update.apk only on finishWrite; failWrite discards the
                // partial file, and the original exception is thrown again.
                try{stream=out.startWrite(); stream.write(bytes); out.finishWrite(stream);
                }
                catch(Exception problem){if(stream!=null)out.failWrite(stream); throw problem;}
                PackageInfo next=activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),signatureFlags());
                PackageInfo current=activity.getPackageManager().getPackageInfo(activity.getPackageName(),signatureFlags());
                // Because && binds tighter than ||, an unreadable file, a different package or
                // signer, or a higher version code that also has a higher version name all go to
                // verify(), and its checks decide the outcome. Only a readable file with the same
                // package and signer that is not newer by both measures reaches the "no newer
                // version" branch.
                if(next==null||!current.packageName.equals(next.packageName)||!signer(current).equals(signer(next))||version(next)>version(current)&&HouseUpdatePolicy.compareNames(next.versionName,current.versionName)>0){
                    PackageInfo verified=verify(file); String digest=sha256(bytes);
                    candidate=file;candidateHash=digest;candidateInfo=verified;
                    // The dialog is shown on the UI thread, and only if close() has not run
                    // meanwhile.
                    activity.runOnUiThread(()->{if(!closed)review();});
                }
                else if(!automatic)activity.runOnUiThread(()->{if(!closed)Toast.makeText(activity,HouseLanguage.ui("Keine neuere Haus-A-Version verfügbar."),Toast.LENGTH_LONG).show();});
            }catch(Exception e){activity.runOnUiThread(()->{if(!closed){if(automatic)Toast.makeText(activity,HouseLanguage.format("Automatische Updateprüfung: {p0}",HouseLanguage.ui(e.getMessage())),Toast.LENGTH_LONG).show();else error(e);}});
            } finally{downloading=false;}
        });
    }

    /**
     * From Android P on, signing certificates replace the older signatures field, and both
     * signer() and version() switch at the same API level.
     */
    private int signatureFlags(){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;}
    private long version(PackageInfo pkg){return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?pkg.getLongVersionCode():pkg.versionCode;}
    /**
     * Exactly one signer is required, so an APK with several signers, or none, is refused. The
     * identity compared is the SHA-256 hex of that certificate's bytes.
     */
    private String signer(PackageInfo pkg)throws Exception{Signature[]signs=Build
                .VERSION.SDK_INT>=Build.VERSION_CODES.P?(pkg.signingInfo==null?null:pkg.signingInfo.getApkContentsSigners()):pkg.signatures;
        if(signs==null||signs.length!=1)throw new IOException("Die APK hat keine eindeutige Originalsignatur.");
        return sha256(signs[0].toByteArray());}
    /**
     * Reads both the installed package and the archive again, so the file on disk is checked at
     * the moment of use, not only the metadata read during the download.
     */
    private PackageInfo verify(File file)throws Exception{PackageManager pm=
        activity.getPackageManager(); PackageInfo installed=pm.getPackageInfo(activity.getPackageName(),signatureFlags());
        PackageInfo update=pm.getPackageArchiveInfo(file.getAbsolutePath(),signatureFlags());
        if(update==null)throw new IOException("Die Datei ist keine lesbare, signierte Android-APK.");
        HouseUpdatePolicy.verify(installed.packageName,update.packageName,version(installed),version(update),
            signer(installed),signer(update),installed.versionName,update.versionName);
        return update;}

    private void review(){if(candidate==null||candidateInfo==null)return;
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Geprüftes Haus-A-Update"))
        .setMessage(HouseLanguage.format("Version {p0} · Code {p1}\nPaket und ursprünglicher Signaturschlüssel stimmen überein.\n\n„Sichern & installieren“ erzeugt zuerst eine neue lokale Sicherung. Erst danach wird der Android-Installer geöffnet. Offene Eingaben vorher speichern oder verwerfen.",candidateInfo.versionName,version(candidateInfo)))
        .setPositiveButton(HouseLanguage.ui("Sichern & installieren"),(d,w)->install())
        .setNegativeButton(HouseLanguage.ui("Später"),null).show();}

    /**
     * Guards run from the cheapest to the most costly. A running download makes the candidate
     * invalid, and unsaved input or an unhealthy store stop the install before any backup is
     * written.
     */
    private void install(){try{if(closed||downloading||candidate==null||!candidate.isFile())throw new IOException("Die geprüfte APK fehlt. Bitte erneut laden.");
            if(!draftClear.getAsBoolean())throw new IOException("Bitte zuerst die laufende Eingabe speichern oder verwerfen.");
            if(store==null||!store.healthy())throw new IOException("Die Daten sind nicht gesund. Eine gesicherte Updateinstallation ist daher nicht möglich.");
            // The file is hashed again and compared with the hash taken at download time, because
            // the cached file could have changed since review().
            try(InputStream stream=new FileInputStream(candidate)){
                if(!candidateHash.equals(sha256(HouseTransport.readBounded(stream,HouseTransport.MAX_APK_BYTES))))
                    throw new IOException("Die APK hat sich seit der Prüfung geändert. Bitte erneut laden.");}
            verify(candidate);
            // Without the install permission, the user is sent to settings. onActivityResult()
            // reopens review(), and the user has to start install() again.
            if(!activity.getPackageManager().canRequestPackageInstalls()){new AlertDialog.Builder(activity)
                        .setTitle(HouseLanguage.ui("Android-Installationsfreigabe"))
                        .setMessage(HouseLanguage.ui("Android benötigt für Haus-A die Freigabe, APKs zu installieren. Nach dem Einstellungsdialog musst du erneut „Sichern & installieren“ antippen."))
                        .setPositiveButton(HouseLanguage.ui("Einstellung öffnen"),(d,w)->activity.startActivityForResult(new Intent(Settings
                                .ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+activity.getPackageName())),INSTALL_PERMISSION))
                        .setNegativeButton(HouseLanguage.ui("Abbrechen"),null).show();return;}
            // The backup must fit HouseTransport.MAX_DATA_BYTES once encoded as UTF-8, which the
            // error message gives as 32 MB.
            String backup=HouseDataCodec.envelope(store.backupJson(),installId.get(),
                    "1.5.3.0"); byte[] expected=backup.getBytes(
                            StandardCharsets.UTF_8); if(expected.length>HouseTransport.MAX_DATA_BYTES)
                                throw new IOException("Die Updatesicherung überschreitet 32 MB.");
            File backupDir=new File(activity.getFilesDir(),"haus-backups");
            // The name joins the current Instant, with colons changed to hyphens for the file
            // system, and 8 characters of a random UUID, so two backups in the same instant still
            // get different names.
            if(!backupDir.isDirectory()&&!backupDir.mkdirs())throw new IOException("Der Sicherungsordner kann nicht angelegt werden."); File backupFile=new File(backupDir,"Haus-vor-Update-"+java.time.Instant.now()
                        .toString().replace(':','-')+"-"+UUID.randomUUID().toString().substring(0,8)+".json");
            AtomicFile backupDurable=new AtomicFile(backupFile);FileOutputStream backupOut=null;
            try{backupOut=backupDurable.startWrite();backupOut.write(expected); backupDurable.finishWrite(backupOut);
            }catch(Exception problem){if(backupOut!=null)backupDurable.failWrite(backupOut); throw problem;}
            // Reading the backup back and comparing hashes shows that the bytes on disk match what
            // was encoded before the installer opens.
            try(InputStream check=new FileInputStream(backupFile)){
                if(!sha256(expected).equals(sha256(HouseTransport.readBounded(check,HouseTransport.MAX_DATA_BYTES))))
                    throw new IOException("Die neue Sicherung konnte nicht zurückgeprüft werden. Installation abgebrochen.");}
            // Hashed and verified a third time, because writing the backup takes time during which
            // the APK could change.
            try(InputStream stream=new FileInputStream(candidate)){
                if(!candidateHash.equals(sha256(HouseTransport.readBounded(stream,HouseTransport.MAX_APK_BYTES))))
                    throw new IOException("Die APK hat sich seit der Prüfung geändert. Bitte erneut laden.");}
            // The backup listener gets the same JSON that was just written to disk.
            verify(candidate);                    if(backupListener!=null)backupListener.accept(backup); Uri uri=Uri.parse("content://"+
                activity.getPackageName()+".updatefiles/haus-update.apk"); Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
            // The read grant plus ClipData let the installer open the content URI without holding
            // its own permission for this app's files.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Haus-A Update",uri));                     activity.startActivity(intent);
        }catch(Exception problem){error(problem);}}

    /**
     * Returns true only for INSTALL_PERMISSION, so the caller can pass other request codes on.
     */
    public boolean onActivityResult(int code,int result,Intent data){if(code!=INSTALL_PERMISSION)return false;if(!closed)review();return true;}

    /**
     * Produces 64 lowercase hex characters; masking with 0xFF turns a byte of -1 into "ff" rather
     * than a sign-extended value.
     */
    private static String sha256(byte[] bytes)throws Exception{byte[]digest=
        MessageDigest.getInstance("SHA-256").digest(bytes);StringBuilder out=new
        StringBuilder();for(byte value:digest)out.append(String.format(Locale.ROOT,"%02x",value&0xFF));return out.toString();}

    /**
     * Nothing is shown after close(), so no dialog is built on an activity that is shutting down.
     */
    private void error(Exception problem){if(closed)return;
        new AlertDialog.Builder(activity).setTitle(HouseLanguage.ui("Update nicht installiert"))
        .setMessage(HouseLanguage.ui(problem.getMessage()==null?
            "Die Prüfung oder Sicherung konnte nicht abgeschlossen werden.":problem.getMessage()))
        .setPositiveButton(HouseLanguage.ui("OK"),null).show();}
    /**
     * shutdownNow interrupts the worker, and the closed flag makes any callback still queued
     * return without touching the UI.
     */
    public void close(){closed=true;worker.shutdownNow();}
}
