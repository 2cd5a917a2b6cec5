package apps.syrupy.fullbatterychargealarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// Manage purchases and subscriptions
abstract class PurchaseVerifier {

    // Purchase state storable fields
    // purchaseToken       (String)
    // state               (int)
    // signature           (String)
    // lastcheckTime       (long)     // Time of last check of purchase
    // orderId             (String)
    // purchaseTime        (long)     // Time of last-seen purchase
    // sku                 (String)
    // autoRenew           (boolean)
    // orderJson           (String)

    static final String[] AD_FREE_SKUS = {
            "3_months_ad_free",
            "1_year_ad_free"
    };

    // Check if should show ads
    static boolean shouldShowAds(Context context) {
        // If no valid purchase is stored, then show ads
        if (PurchaseVerifier.getSku(context).isEmpty() ||
                PurchaseVerifier.getPurchaseToken(context).isEmpty() ||
                PurchaseVerifier.getOrderId(context).isEmpty()) {
            return true;
        }
        // Any of sku, token or order id empty shows ads without checking the signature. Otherwise
        // this call can also clear a purchase whose check time is stale.
        return PurchaseVerifier.isPurchaseValid(context) == false;
    }

    // Check the stored purchase signature
    static boolean isPurchaseSignatureValid(Context context) {

        // Get signature
        String sigEncoded = PurchaseVerifier.getSignature(context);

        // Generate the encoded key
        int index = 1;
        // Takes entries 0, 2, 4 and so on of the large table, each integer divided by 3, as
        // characters of a Base64 text.
        StringBuilder keyText = new StringBuilder();
        for (int charVal: EncodedTables.encodedTableLarge) {
            if (index == 1) {
                char c = (char) (charVal/3);
                keyText.append(c);
            }
            index = index==1?0:1;
        }

        // Generate the key type
        StringBuilder keyType = new StringBuilder();
        // Restarts at 1 so the tiny table is also read from its first entry.
        index = 1;
        for (final int charVal: EncodedTables.encodedTableTiny) {
            if (index == 1) {
                keyType.append((char) charVal);
            }
            index = index==1?0:1;
        }

        // Generate public key
        PublicKey publicKey = null;
        try {
            byte[] decode = Base64.decode(keyText.toString(), Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance(keyType.toString());
            publicKey = kf.generatePublic(new X509EncodedKeySpec(decode));
        } catch (Exception e) {
            // If unable to create public key
        }
        // Any failure building the key gives false, never an exception. Unlike isPurchaseValid,
        // this checks neither state nor check time.
        if (publicKey == null) {
            return false;
        }
        byte[] signatureBase64;

        try {
            signatureBase64 = Base64.decode(sigEncoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Invalid signature
            return false;
        }

        // Generate Sig encoded (alternation carries on from the key type table)
        StringBuilder sigText = new StringBuilder();
        // This loop does not reset index. If the tiny table has an even length, the first medium
        // entry is taken, and if odd, the second. Changing that length's parity shifts every
        // selected entry.
        for (final int charVal: EncodedTables.encodedTableMedium) {
            if (index == 1) {
                sigText.append((char) charVal);
            }
            index = index==1?0:1;
        }

        // Generate the signature instance
        Signature sig;
        try {
            sig = Signature.getInstance(sigText.toString());
            sig.initVerify(publicKey);
            // getBytes uses the default charset (UTF-8 on Android), so the stored JSON must give
            // back the exact signed bytes.
            sig.update(PurchaseVerifier.getOrderJson(context).getBytes());
            return sig.verify(signatureBase64);
        } catch (Exception e) {
            return false;
        }
    }

    // Get the fields for current purchase

    static boolean getAutoRenew(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getBoolean("iam_currentpurchaseautorenew", false);
    }
    static long getLastCheckTime(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getLong("iam_currentpurchaselc", 0);
    }
    static String getOrderId(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("iam_currentpurchaseoid", "");
    }
    static String getOrderJson(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("iam_currentpurchaseoj", "");
    }
    static String getSku(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("iam_currentpurchasesku", "");
    }
    static String getSignature(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("iam_currentpurchasesig", "");
    }
    static int getState(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        // 0 = unspecified state
        return prefs.getInt("iam_currentpurchasestate", 0);
    }
    static long getPurchaseTime(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getLong("iam_currentpurchasetime", 0);
    }
    static String getPurchaseToken(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("iam_currentpurchasept", "");
    }
    static String getLastConfettiToken(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        return prefs.getString("iam_lastptconfetti", "");
    }

    // Check if the current purchase is still valid
    static boolean isPurchaseValid(final Context context) {

        // Last check time is out of range - clear stored purchase
        if (
                (PurchaseVerifier.getLastCheckTime(context) < System.currentTimeMillis() - (11 * 24 * 3600 * 1000L)) ||
                (PurchaseVerifier.getLastCheckTime(context) > System.currentTimeMillis() + (61 * 60 * 1000L))
        ) {
            // Clears when lastcheck is older than 11 days (11*24*3600*1000 = 950,400,000 ms) or
            // more than 61 minutes ahead (3,660,000 ms). An unset lastcheck of 0 counts as too
            // old. Clearing zeroes lastcheck, so the store stays cleared until storePurchase
            // writes again.
            PurchaseVerifier.clearPurchase(context);
        }

        // If any purchase fields are missing
        if (
            PurchaseVerifier.getOrderJson(context).isEmpty() ||
            PurchaseVerifier.getSignature(context).isEmpty() ||
            PurchaseVerifier.getSku(context).isEmpty() ||
            PurchaseVerifier.getPurchaseToken(context).isEmpty() ||
            PurchaseVerifier.getOrderId(context).isEmpty()
        ) {
            return false;
        }

        // Purchase state is not purchased (1) - fail
        if (PurchaseVerifier.getState(context) != 1) {
            // Only state 1 counts. Pending or unspecified states leave ads on.
            return false;
        }

        // Generate the key
        StringBuilder keyText = new StringBuilder();
        // Must read the tables exactly as isPurchaseSignatureValid does, or the two checks
        // disagree.
        int index = 1;
        for (final int charVal: EncodedTables.encodedTableLarge) {
            if (index == 1) {
                keyText.append((char) (charVal/3));
            }
            index = index==1?0:1;
        }

        // Generate the type
        StringBuilder keyType = new StringBuilder();
        index = 1;
        for (final int charVal: EncodedTables.encodedTableTiny) {
            if (index == 1) {
                keyType.append((char) charVal);
            }
            index = index==1?0:1;
        }

        // Generate the encoded Sig (alternation carries on from the key type table)
        StringBuilder sigText = new StringBuilder();
        // index carries over from the tiny table, so the parity rule in isPurchaseSignatureValid
        // applies here too.
        for (final int charVal: EncodedTables.encodedTableMedium) {
            if (index == 1) {
                sigText.append((char) charVal);
            }
            index = index==1?0:1;
        }

        // Generate public key
        PublicKey publicKey;
        try {
            byte[] decode = Base64.decode(keyText.toString(), Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance(keyType.toString());
            publicKey = kf.generatePublic(new X509EncodedKeySpec(decode));
            if (publicKey == null) {
                return false;
            }
        } catch (Exception e) {
            // If unable to create public key
            return false;
        }

        byte[] signatureBytes = null;

        // Decode signature
        try {
            signatureBytes = Base64.decode(PurchaseVerifier.getSignature(context), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Invalid signature
            return false;
        }

        // Generate the Sig class instance
        Signature signature;
        try {
            signature = Signature.getInstance(sigText.toString());
            signature.initVerify(publicKey);
            // Default charset here as well, so the bytes must match the signed data.
            signature.update(PurchaseVerifier.getOrderJson(context).getBytes());
            if (signature.verify(signatureBytes) == false) {
                return false; // Not valid signature
            }
        } catch (Exception e) {
            // Generation error - consider as NOT valid signature
            return false;
        }

        // If purchase, orderID, signature and purchase token fields are set
        if (PurchaseVerifier.getPurchaseToken(context).length() > 0 &&
                PurchaseVerifier.getSku(context).length() > 0 &&
                PurchaseVerifier.getOrderId(context).length() > 0 &&
                PurchaseVerifier.getSignature(context).length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Order JSON and last check time are not compared. The stored sku only has to be contained,
     * not equal.
     */
    static boolean matchesStoredPurchase(Context context, Purchase purchase) {
        return (
                PurchaseVerifier.getOrderId(context).equals(purchase.getOrderId()) &&
                        PurchaseVerifier.getSignature(context).equals(purchase.getSignature()) &&
                        PurchaseVerifier.getPurchaseTime(context) == purchase.getPurchaseTime() &&
                        PurchaseVerifier.getState(context) == purchase.getPurchaseState() &&
                        PurchaseVerifier.getPurchaseToken(context).equals(purchase.getPurchaseToken()) &&
                        purchase.getProducts().contains(PurchaseVerifier.getSku(context)) &&
                        purchase.isAutoRenewing() == PurchaseVerifier.getAutoRenew(context)
        );
    }

    static void storePurchase(Context context, Purchase purchase) {

        // If purchase has not changed
        if (PurchaseVerifier.matchesStoredPurchase(context, purchase)) {
            // An unchanged purchase just refreshes the check time, which keeps the 11 day window
            // in isPurchaseValid from clearing it.
            PurchaseVerifier.setLastCheckTime(context, System.currentTimeMillis());
            return;
        }

        // Last check time is out of range - clear stored purchase
        if (
                (PurchaseVerifier.getLastCheckTime(context) < System.currentTimeMillis() - (11 * 24 * 3600 * 1000L)) ||
                (PurchaseVerifier.getLastCheckTime(context) > System.currentTimeMillis() + (61 * 60 * 1000L))
        ) {
            // Clearing zeroes stored state and purchase time, so the pending and age checks below
            // then let the new purchase through.
            PurchaseVerifier.clearPurchase(context);
        }

        // If stored purchase state is purchased (1), and new purchase state is pending (2), then do not update
        if (
                (PurchaseVerifier.getState(context) == 1) &&
                (purchase.getPurchaseState() == 2)
        ) {
            // A pending purchase never replaces a completed one while the store is fresh.
            return;
        }

        // If invalid sku
        if (purchase.getProducts().size() == 0) {
            // Nothing is stored for an empty list. Only its first element becomes the stored sku.
            return;
        }

        // If new purchase is older, return
        if (purchase.getPurchaseTime() < PurchaseVerifier.getPurchaseTime(context)) {
            // Equal times pass, so a changed purchase with the same time overwrites the store.
            return;
        }

        // Store purchase fields
        PurchaseVerifier.setPurchaseToken(context, purchase.getPurchaseToken());
        // Fields are written by separate editors. A reader between these calls can see old and new
        // fields mixed.
        PurchaseVerifier.setState(context, purchase.getPurchaseState());
        PurchaseVerifier.setSignature(context, purchase.getSignature());
        PurchaseVerifier.setOrderId(context, purchase.getOrderId());
        PurchaseVerifier.setPurchaseTime(context, purchase.getPurchaseTime());
        PurchaseVerifier.setSku(context, (String) purchase.getProducts().get(0));
        PurchaseVerifier.setLastCheckTime(context, System.currentTimeMillis());

        PurchaseVerifier.setAutoRenew(context, purchase.isAutoRenewing());
        PurchaseVerifier.setOrderJson(context, purchase.getOriginalJson());

    }

    // Store the fields for current purchase

    // Set when current purchase uses auto renew
    static void setAutoRenew(Context context, boolean autoRenew) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("iam_currentpurchaseautorenew", autoRenew).apply();
    }

    // Set when the last (re)validation of current purchase occurred
    static void setLastCheckTime(Context context, long lastcheck) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("iam_currentpurchaselc", lastcheck).apply();
    }

    // Set the current purchase Order ID field
    static void setOrderId(Context context, String orderId) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iam_currentpurchaseoid", orderId).apply();
    }

    // Set the current purchase JSON field
    static void setOrderJson(Context context, String orderJson) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iam_currentpurchaseoj", orderJson).apply();
    }

    // Set the current purchase Sku ID field
    static void setSku(Context context, String sku) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iam_currentpurchasesku", sku).apply();
    }

    // Set the current purchase Signature field
    static void setSignature(Context context, String signature) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iam_currentpurchasesig", signature).apply();
    }

    // Set the stored current purchase state field
    static void setState(Context context, int state) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // State is written with commit, which is synchronous. The other fields use apply.
        editor.putInt("iam_currentpurchasestate", state).commit();
    }

    // Set the current purchase Purchase Time field
    static void setPurchaseTime(Context context, long purchaseTime) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("iam_currentpurchasetime", purchaseTime).apply();
    }

    // Set the current purchase Purchase Token field
    static void setPurchaseToken(Context context, String purchaseToken) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iam_currentpurchasept", purchaseToken).apply();
    }

    // Set the current purchase Last Confetti Token field
    static void setLastConfettiToken(Context context, String lastConfettiToken) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iam_lastptconfetti", lastConfettiToken).apply();
    }

    // Reset all purchase fields
    static void clearPurchase(Context context) {
        // The last confetti token is not reset and survives a clear.
        PurchaseVerifier.setSku(context, "");
        PurchaseVerifier.setLastCheckTime(context, 0);
        PurchaseVerifier.setOrderId(context, "");
        PurchaseVerifier.setState(context, 0);
        PurchaseVerifier.setSignature(context, "");
        PurchaseVerifier.setPurchaseToken(context, "");
        PurchaseVerifier.setPurchaseTime(context, 0);
        PurchaseVerifier.setAutoRenew(context, false);
        PurchaseVerifier.setOrderJson(context, "");
    }
}
