/*
 * Manages one installation's licence: an identity (a UUID plus a first-start time) and a JSON
 * record holding rights, origin and an observed time that only moves forward. Both are persisted
 * through Persistence. The constructor loads or creates them. Each public query first runs tick(),
 * which advances the observed time from the wall clock, elapsed time and stored values, and saves
 * the record when a field changed. A trial allows writing while the observed time is under 45 days
 * past first start. Any failure sets blocked and clears state, and only a successful activate
 * clears blocked again.
 */
package de.evdefen.hausenergie;

import java.io.IOException;
import java.security.PublicKey;
import java.util.UUID;

import org.json.JSONObject;

/** Licence state machine: trial period, full rights and a monotonic observed time. */
final class HouseLicenceCore {
    interface Clock { long wallMillis(); long elapsedMillis(); int bootCount(); }
    /**
     * Rejects ids that are not UUIDs and first-start times of zero or below; generated identities
     * pass because positive() yields at least 1.
     */
    static final class Identity { final String id; final long firstStart;
        Identity(String id,long firstStart){if(!HouseGrant.isUuid(id)||firstStart<=0)throw new IllegalArgumentException("Ungültige Installationsdaten.");this.id=id;this.firstStart=firstStart;}
    }
    interface Persistence { Identity identity() throws Exception; boolean hasFootprint() throws Exception;
        void createIdentity(Identity identity) throws Exception; String read() throws Exception; void write(String plaintext) throws Exception; }
    /**
     * TRIAL_MS is 45 × 86,400,000 = 3,888,000,000 ms.
     */
    static final long DAY_MS=86_400_000L, TRIAL_MS=45*DAY_MS;
    private final Persistence storage; private final Clock clock; private final PublicKey publicKey;
    /**
     * runtimeObserved and runtimeElapsed hold the observed time and elapsed clock from the last
     * tick. They let time advance within this process even when the stored boot count cannot be
     * matched.
     */
    private Identity identity; private JSONObject state; private long runtimeObserved,runtimeElapsed; private boolean blocked;
    HouseLicenceCore(Persistence storage,Clock clock,boolean v1Pro,PublicKey publicKey){
        this.storage=storage;this.clock=clock;this.publicKey=publicKey;
        try{
            // All three storage reads happen before any decision, and any exception from them
            // leaves the core blocked.
            identity=storage.identity();boolean footprint=storage.hasFootprint();String raw=storage.read();
            if(identity==null){
                // A missing identity combined with leftover traces or a record is treated as an
                // error, so the core stays blocked instead of starting a new trial.
                if(footprint||raw!=null)throw new IOException("Installationsdaten fehlen.");
                identity=new Identity(UUID.randomUUID().toString(),positive(clock.wallMillis()));
                // The identity is stored before the record is committed, so the record's
                // installationId matches what identity() returns.
                storage.createIdentity(identity);commit(newState(v1Pro?"full":"trial",v1Pro?"legacy-pro":"trial"));
            } else {
                if(raw==null)throw new IOException("Freischaltungsdaten fehlen.");
                state=new JSONObject(raw);validate(state);
            }
            runtimeObserved=state.getLong("observedUtcMs");runtimeElapsed=clock.elapsedMillis();tick();
        }catch(Exception e){blocked=true;state=null;}
    }
    private static long positive(long millis){return Math.max(1L,millis);}
    private JSONObject newState(String rights,String origin)throws Exception{
        // Never below firstStart, so validate's observedUtcMs ≥ firstStartUtcMs check holds even
        // when the wall clock is behind.
        long observed=Math.max(identity.firstStart,positive(clock.wallMillis()));
        return new JSONObject().put("schemaVersion",1).put("installationId",identity.id).put("firstStartUtcMs",identity.firstStart)
                .put("observedUtcMs",observed).put("lastElapsedMs",Math.max(0,clock.elapsedMillis())).put("lastBootCount",clock.bootCount())
                .put("rights",rights).put("origin",origin);
    }
    private void validate(JSONObject value)throws Exception{
        // Trial rights require origin "trial". Full rights require origin "legacy-pro" or
        // "signed-grant". A signed grant is verified again on every validate, and so on every
        // commit and every tick that writes.
        boolean signed="signed-grant".equals(value.optString("origin"));
        if(signed)HouseGrant.requireKeys(value,"schemaVersion","installationId","firstStartUtcMs","observedUtcMs","lastElapsedMs","lastBootCount","rights","origin","grantJson","grantBoundInstallationId");
        else HouseGrant.requireKeys(value,"schemaVersion","installationId","firstStartUtcMs","observedUtcMs","lastElapsedMs","lastBootCount","rights","origin");
        if(value.getInt("schemaVersion")!=1||!identity.id.equals(value.getString("installationId"))||value.getLong("firstStartUtcMs")!=identity.firstStart
                ||value.getLong("observedUtcMs")<identity.firstStart||value.getLong("lastElapsedMs")<0)throw new IOException("Ungültige Freischaltungsdaten.");
        String rights=value.getString("rights"),origin=value.getString("origin");
        if("trial".equals(rights)){if(!"trial".equals(origin))throw new IOException("Ungültige Testdaten.");}
        else if("full".equals(rights)){
            if(!"legacy-pro".equals(origin)&&!signed)throw new IOException("Ungültige Vollversion.");
            if(signed){if(!identity.id.equals(value.getString("grantBoundInstallationId")))throw new IOException("Die Freischaltung gehört zu einer anderen Installation.");
                HouseGrant.verify(value.getString("grantJson"),publicKey,"android",identity.id);}
        } else throw new IOException("Ungültige Rechte.");
    }
    /**
     * Validates before writing and assigns state only after the write succeeds, so a failed commit
     * leaves the previous state in memory.
     */
    private void commit(JSONObject next)throws Exception{validate(next);storage.write(next.toString());state=next;}
    private void tick(){
        if(blocked||state==null)return;
        try{
            long stored=state.getLong("observedUtcMs"),elapsed=Math.max(0,clock.elapsedMillis());int boot=clock.bootCount();
            // Example: stored 1,000,000, previous elapsed 50,000, same boot, elapsed now 80,000,
            // wall clock set back to 900,000. Observed is max(1,000,000, 900,000) = 1,000,000,
            // then max with 1,000,000 + 30,000, giving 1,030,000. Setting the clock back does not
            // rewind time.
            long observed=Math.max(stored,positive(clock.wallMillis()));long previousElapsed=state.getLong("lastElapsedMs");
            // The stored elapsed value is trusted only within the same known boot, and only if
            // elapsed has not gone down, since elapsed restarts after a reboot.
            if(boot>=0&&boot==state.getInt("lastBootCount")&&elapsed>=previousElapsed)observed=Math.max(observed,add(stored,elapsed-previousElapsed));
            if(elapsed>=runtimeElapsed)observed=Math.max(observed,add(runtimeObserved,elapsed-runtimeElapsed));
            // Saves only when a field changed, and the runtime pair is updated only after that
            // save succeeds.
            if(observed!=stored||elapsed!=previousElapsed||boot!=state.getInt("lastBootCount")){
                JSONObject next=new JSONObject(state.toString());next.put("observedUtcMs",observed).put("lastElapsedMs",elapsed).put("lastBootCount",boot);commit(next);
            }
            runtimeObserved=observed;runtimeElapsed=elapsed;
        }catch(Exception e){blocked=true;state=null;}
    }
    synchronized boolean canWrite(){tick();return !blocked&&state!=null&&("full".equals(state.optString("rights"))||age()<TRIAL_MS);}
    synchronized boolean isFull(){tick();return !blocked&&state!=null&&"full".equals(state.optString("rights"));}
    synchronized boolean isTrial(){tick();return !blocked&&state!=null&&"trial".equals(state.optString("rights"));}
    private long age(){return Math.max(0,state.optLong("observedUtcMs")-identity.firstStart);}
    /**
     * Rounds up to whole days. At age 44.5 days, 43,200,000 ms remain, and (43,200,000 +
     * 86,399,999) / 86,400,000 = 1. Full rights, a blocked core and an expired trial all give 0.
     */
    synchronized int daysLeft(){tick();if(blocked||state==null||"full".equals(state.optString("rights")))return 0;return (int)((Math.max(0,TRIAL_MS-age())+DAY_MS-1)/DAY_MS);}
    synchronized String statusText(){tick();if(blocked||state==null)return "Freischaltung konnte nicht geprüft werden. Lesen, Export und Sicherung bleiben verfügbar. Ich kann eine gültige Freischaltungsdatei erneut öffnen.";
        if("full".equals(state.optString("rights")))return "Vollversion · dauerhaft freigeschaltet";int days=daysLeft();
        return days==0?"Testzeit beendet · Lesen, Export und Sicherung bleiben verfügbar.":"Testversion · noch "+days+(days==1?" Tag":" Tage");}
    /**
     * Returns an empty string when no identity was loaded, for example after a failure in the
     * constructor.
     */
    synchronized String installId(){return identity==null?"":identity.id;}
    synchronized void activate(String envelopeJson)throws Exception{
        // The grant is verified before anything is stored, so a rejected grant throws without
        // changing state or blocked.
        HouseGrant grant=HouseGrant.verify(envelopeJson,publicKey,"android",installId());
        try{
            if(identity==null){identity=new Identity(UUID.randomUUID().toString(),positive(clock.wallMillis()));storage.createIdentity(identity);}
            // Keeps the observed time from moving backwards relative to the previous record.
            JSONObject next=newState("full","signed-grant");if(state!=null)next.put("observedUtcMs",Math.max(next.getLong("observedUtcMs"),state.getLong("observedUtcMs")));
            // blocked is cleared only after commit succeeds, and the runtime pair restarts from
            // the new record.
            next.put("grantJson",grant.envelopeJson).put("grantBoundInstallationId",identity.id);commit(next);blocked=false;runtimeObserved=next.getLong("observedUtcMs");runtimeElapsed=clock.elapsedMillis();
        }catch(Exception e){blocked=true;state=null;throw new IOException("Die Freischaltung konnte nicht sicher gespeichert werden. Lesen, Export und Sicherung bleiben verfügbar.",e);}
    }
    /**
     * Saturates instead of overflowing. For example, left = Long.MAX_VALUE − 5 and right = 10
     * gives Long.MAX_VALUE. Callers pass only non-negative right values.
     */
    private static long add(long left,long right){return right>Long.MAX_VALUE-left?Long.MAX_VALUE:left+right;}
}
