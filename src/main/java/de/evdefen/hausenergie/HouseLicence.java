/*
 * Builds the licence core from Android pieces and passes each public query straight to it. The
 * clock combines wall time, elapsed realtime since boot and the global boot count. The public key
 * comes from an X.509 certificate bundled as an asset. Storage keeps the installation identity in
 * a JSON file under the no-backup directory. The licence record is kept in SharedPreferences,
 * AES-GCM encrypted with a key held in the Android Keystore. Before the core is created, an older
 * data file is checked, and the result decides whether a brand-new installation starts with full
 * rights or a trial.
 */
package de.evdefen.hausenergie;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class HouseLicence {
    private final HouseLicenceCore core;
    public HouseLicence(Context ctx){
        Context app=ctx.getApplicationContext();
        // bootCount falls back to -1 when the setting cannot be read, and the core treats a
        // negative value as unknown.
        HouseLicenceCore.Clock clock=new HouseLicenceCore.Clock(){
            @Override public long wallMillis(){return System.currentTimeMillis();}
            @Override public long elapsedMillis(){return SystemClock.elapsedRealtime();}
            @Override public int bootCount(){
                try{return Settings.Global.getInt(app.getContentResolver(),Settings.Global.BOOT_COUNT,-1);}
                catch(Exception ignored){return -1;}
            }
        };
        // If the asset is missing or cannot be parsed, publicKey stays null and is handed to the
        // core unchanged.
        PublicKey publicKey=null;
        try(InputStream in=app.getAssets().open("haus-grant-public-cert.pem")){
            publicKey=CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }catch(Exception ignored){}
        HouseLicenceCore.Persistence persistence;
        // If AndroidPersistence cannot be constructed, this fallback is used instead; every method
        // throws, so the core's first storage call fails and the core starts blocked.
        try{ persistence=new AndroidPersistence(app); }
        catch(Exception storageUnavailable){ persistence=new HouseLicenceCore.Persistence(){
            private IOException unavailable(){return new IOException("Freischaltungsspeicher nicht verfügbar.");}
            @Override public HouseLicenceCore.Identity identity() throws Exception{throw unavailable();}
            @Override public boolean hasFootprint() throws Exception{throw unavailable();}
            @Override public void createIdentity(HouseLicenceCore.Identity identity) throws Exception{throw unavailable();}
            @Override public String read() throws Exception{throw unavailable();}
            @Override public void write(String text) throws Exception{throw unavailable();}
        }; }
        // The legacy flag must be computed before the core is created, because the core only reads
        // it when no identity exists yet.
        core=new HouseLicenceCore(persistence,clock,legacyProData(app),publicKey);
    }
    public boolean canWrite(){return core.canWrite();}
    public boolean isFull(){return core.isFull();}
    public boolean isTrial(){return core.isTrial();}
    public int daysLeft(){return core.daysLeft();}
    public String statusText(){return core.statusText();}
    public String installId(){return core.installId();}
    public void activate(String envelopeJson)throws Exception{core.activate(envelopeJson);}
    /**
     * Returns true only if the main file or its .bak exists and the content parses as JSON with
     * schemaVersion 1 plus both a meters and a readings array. AtomicFile.openRead prefers the
     * backup when one is present. Any read, size or parse failure yields false, so unreadable data
     * leads to a trial rather than full rights.
     */
    private static boolean legacyProData(Context ctx){
        File f=new File(ctx.getFilesDir(),"house-energy.json");
        File b=new File(ctx.getFilesDir(),"house-energy.json.bak");
        if(!f.exists()&&!b.exists())return false;
        try(InputStream in=new AtomicFile(f).openRead()){
            JSONObject o=new JSONObject(readLimited(in,32*1024*1024));
            return o.optInt("schemaVersion",0)==1&&o.optJSONArray("meters")!=null&&o.optJSONArray("readings")!=null;
        }catch(Exception ignored){return false;}
    }
    /**
     * Reads in 4096-byte chunks and throws as soon as the total would pass the limit. A stream of
     * exactly limit bytes is accepted. With limit 4096 and 4097 bytes, the second chunk of 1 byte
     * would make 4097, so it throws. Bytes are decoded as UTF-8 only after the whole stream has
     * been read.
     */
    private static String readLimited(InputStream in,int limit)throws IOException{
        ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int read;
        while((read=in.read(buffer))!=-1){if(output.size()+read>limit)throw new IOException("Datei zu groß.");output.write(buffer,0,read);}
        return new String(output.toByteArray(),StandardCharsets.UTF_8);
    }

    /**
     * Keeps the identity file in getNoBackupFilesDir, which Android auto-backup skips. The sealed
     * record is kept as a single SharedPreferences string.
     */
    private static final class AndroidPersistence implements HouseLicenceCore.Persistence {
        private static final String KEY_ALIAS="de.evdefen.hausenergie.licence.aes.v1";
        private static final String RECORD="sealedRecord";
        /**
         * Mixed into the GCM tag on both encrypt and decrypt, so a record sealed under any other
         * AAD fails authentication in read().
         */
        private static final byte[] AAD="Haus/android/licence/v1".getBytes(StandardCharsets.UTF_8);
        private final SharedPreferences prefs;
        private final AtomicFile identityFile;
        AndroidPersistence(Context context){
            prefs=context.getSharedPreferences("haus_licence_v1",Context.MODE_PRIVATE);
            identityFile=new AtomicFile(new File(context.getNoBackupFilesDir(),"haus-licence-installation.json"));
        }
        private KeyStore store()throws Exception{KeyStore k=KeyStore.getInstance("AndroidKeyStore");k.load(null);return k;}
        /**
         * True if any trace of an earlier installation remains: the identity file or its .bak, any
         * preferences entry, or the keystore alias. The core refuses to create a fresh identity
         * while any of these exist.
         */
        @Override public boolean hasFootprint()throws Exception{
            return identityFile.getBaseFile().exists()||new File(identityFile.getBaseFile().getPath()+".bak").exists()
                    ||!prefs.getAll().isEmpty()||store().containsAlias(KEY_ALIAS);
        }
        @Override public HouseLicenceCore.Identity identity()throws Exception{
            // Returns null only when neither the file nor its .bak exists. A present but malformed
            // file, or one with a different schemaVersion, throws instead, which blocks the core
            // rather than starting a new trial.
            if(!identityFile.getBaseFile().exists()&&!new File(identityFile.getBaseFile().getPath()+".bak").exists())return null;
            try(InputStream in=identityFile.openRead()){
                JSONObject o=new JSONObject(readLimited(in,4096));HouseGrant.requireKeys(o,"schemaVersion","installationId","firstStartUtcMs");
                if(o.getInt("schemaVersion")!=1)throw new IOException("Ungültige Installation.");
                return new HouseLicenceCore.Identity(o.getString("installationId"),o.getLong("firstStartUtcMs"));
            }
        }
        @Override public void createIdentity(HouseLicenceCore.Identity identity)throws Exception{
            JSONObject o=new JSONObject().put("schemaVersion",1).put("installationId",identity.id).put("firstStartUtcMs",identity.firstStart);
            FileOutputStream out=null;
            // Writes, fsyncs and then finishes the write. On any failure, failWrite discards the
            // partial write and the previous file is kept.
            try{out=identityFile.startWrite();out.write(o.toString().getBytes(StandardCharsets.UTF_8));out.getFD().sync();identityFile.finishWrite(out);}
            catch(Exception e){if(out!=null)identityFile.failWrite(out);throw e;}
            // Reads the file back and compares the id and first-start time, so a write that did
            // not persist surfaces as an exception.
            HouseLicenceCore.Identity loaded=identity();
            if(loaded==null||!identity.id.equals(loaded.id)||identity.firstStart!=loaded.firstStart)throw new IOException("Installation nicht sicher gespeichert.");
        }
        /**
         * read() passes create=false, so a missing key fails loudly instead of producing a new key
         * that could never decrypt the stored record. write() passes true.
         */
        private SecretKey key(boolean create)throws Exception{
            KeyStore ks=store();
            if(ks.containsAlias(KEY_ALIAS)) return (SecretKey)ks.getKey(KEY_ALIAS,null);
            if(!create) throw new IOException("Der lokale Schlüssel fehlt.");
            KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            // Because randomized encryption is required, the keystore chooses the IV at encryption
            // time; write() reads it back with getIV().
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
            return generator.generateKey();
        }
        @Override public String read()throws Exception{
            // Returns null only when the entry is absent. Before any decryption, the raw string
            // must be at most 100,000 characters. The IV must be 12 bytes, and the ciphertext must
            // be between 16 bytes (the 128-bit tag alone) and 64 KiB.
            if(!prefs.contains(RECORD))return null;String raw=prefs.getString(RECORD,"");if(raw.length()>100_000)throw new IOException("Versiegelung zu groß.");
            JSONObject r=new JSONObject(raw);HouseGrant.requireKeys(r,"schemaVersion","iv","ciphertext");
            if(r.getInt("schemaVersion")!=1)throw new IOException("Ungültige Versiegelung.");
            byte[] iv=Base64.getDecoder().decode(r.getString("iv")),ciphertext=Base64.getDecoder().decode(r.getString("ciphertext"));
            if(iv.length!=12||ciphertext.length<16||ciphertext.length>64*1024)throw new IOException("Ungültige Versiegelung.");
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal throws if the ciphertext, IV or AAD do not match the tag, so altered records
            // raise an exception rather than returning text.
            cipher.init(Cipher.DECRYPT_MODE,key(false),new GCMParameterSpec(128,iv));cipher.updateAAD(AAD);
            return new String(cipher.doFinal(ciphertext),StandardCharsets.UTF_8);
        }
        @Override public void write(String plaintext)throws Exception{
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,key(true));cipher.updateAAD(AAD);
            JSONObject r=new JSONObject().put("schemaVersion",1).put("iv",Base64.getEncoder().encodeToString(cipher.getIV()))
                    .put("ciphertext",Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8))));
            // commit() writes synchronously and its false result is turned into an exception. The
            // record is then decrypted again and compared with the input to confirm the round
            // trip.
            if(!prefs.edit().putString(RECORD,r.toString()).commit())throw new IOException("Freischaltung nicht sicher gespeichert.");
            if(!plaintext.equals(read()))throw new IOException("Freischaltung nicht sicher geprüft.");
        }
    }
}
