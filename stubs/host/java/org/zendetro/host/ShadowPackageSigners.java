/*
 * Stand-in for the device's record of who signed a package (android.content.pm.SigningInfo, host only):
 * Robolectric's SigningInfo answers only the signers given to it by hand, so a parsed APK would show none.
 * This shadow keeps the signers the platform read from the APK. The installed app gets the signer of the
 * key the build made for its update (target/update.p12), as a device would know it.
 */
package org.zendetro.host;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@Implements(SigningInfo.class)
public class ShadowPackageSigners extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    protected void __constructor__(SigningDetails details) {
        Shadow.invokeConstructor(SigningInfo.class, real, ClassParameter.from(SigningDetails.class, details));
        setSignatures(details.getSignatures());
        setPastSigningCertificates(details.getPastSigningCertificates());
    }

    /** The installed app, signed by the key of target/update.p12. */
    public static void signInstalledApp(Context ctx) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update.p12")) { ks.load(in, "update".toCharArray()); }
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(ks.getCertificate("update").getEncoded())});
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signingInfo = info;
    }
}
