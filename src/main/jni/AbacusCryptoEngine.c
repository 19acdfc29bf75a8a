/*
 * AbacusCryptoEngine: the native methods of hk.com.torvoria.android.lib.AbacusCryptoEngine.
 *
 * Text schemes 2, 4 and 5 map the 62 letters and digits of the Java schemes' alphabet onto
 * themselves and leave every other character as it is, so encrypted text stays text:
 *   scheme 2: a shift that moves on with every character, fixed key;
 *   scheme 4: a substitution alphabet built from uid, as the Java scheme 3 builds its own;
 *   scheme 5: a shift that moves on with every character, keyed by uid.
 * The binary pair XORs the bytes with a generated key stream.
 * processPublicKeyData is RSA (PKCS#1 v1.5) with the public key below, in blocks: mode 1 encrypts
 * with it, mode 0 recovers blocks that the holder of the private key encrypted.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

#define DECRYPT_MODE 0
#define ENCRYPT_MODE 1
#define SCHEME_2_KEY 29
#define SCHEME_2_STEP 11
#define SCHEME_5_STEP 7

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
#define ALPHABET_SIZE 62

static const char PUBLIC_KEY[] =
	"-----BEGIN PUBLIC KEY-----\n"
	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAti9RrhAET/eMWFJGycN6\n"
	"M7/xXjJdspsVIshgPkfZ1TxQ+VEMNdT/NBRTnvz2R42L639rDkCI5H+hH8S4Vv4z\n"
	"+5c3gcmgoqt/o3jgS5pOX1wR3+a7wUPoph9gUSaxX4iQmSYPEGvFDZnyJ4wCzPc2\n"
	"8hgu9U6oy/zFo0WZr15HgfO6vxGuduEtJYUoP2Ag0PFL6G2g7f9zNY0jUJbXpMlN\n"
	"0WloYp+6Fkp8wEemve5/u0N4GnXce338zihHtZoseTwCvZNXD4c6v5CtUX27WA5h\n"
	"IH9LgrJIXASBP4oFg7GzbjHBhs9ObkENM7cjV+wGVBst4lzLPrOMNkHwGsKabDMf\n"
	"zQIDAQAB\n"
	"-----END PUBLIC KEY-----\n";

static int alphabetIndex(const char *alphabet, char c) {
	const char *found = c ? strchr(alphabet, c) : NULL;
	return found ? (int) (found - alphabet) : -1;
}

static int modulo(long value) {
	long m = value % ALPHABET_SIZE;
	return (int) (m < 0 ? m + ALPHABET_SIZE : m);
}

/* shift by key + step * position; encrypt is +1, decrypt -1 */
static jstring shiftText(JNIEnv *env, jstring message, long key, long step, int direction) {
	if (message == NULL) return NULL;
	const char *text = (*env)->GetStringUTFChars(env, message, NULL);
	size_t length = strlen(text);
	char *out = malloc(length + 1);
	for (size_t i = 0; i < length; i++) {
		int index = alphabetIndex(ALPHABET, text[i]);
		out[i] = index < 0 ? text[i] : ALPHABET[modulo(index + direction * (key + step * (long) i))];
	}
	out[length] = 0;
	(*env)->ReleaseStringUTFChars(env, message, text);
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

/* each letter of ALPHABET in turn takes the free slot picked by the key among those left */
static void substitutionAlphabet(jint uid, char *table) {
	int slots[ALPHABET_SIZE];
	int remaining = ALPHABET_SIZE;
	for (int i = 0; i < ALPHABET_SIZE; i++) slots[i] = i;
	long key = uid < 0 ? -(long) uid : uid;
	for (int i = 0; i < ALPHABET_SIZE; i++) {
		int pick = (int) ((key + 31L * i) % remaining);
		table[slots[pick]] = ALPHABET[i];
		memmove(&slots[pick], &slots[pick + 1], (remaining - pick - 1) * sizeof(int));
		remaining--;
	}
	table[ALPHABET_SIZE] = 0;
}

static jstring substituteText(JNIEnv *env, jstring message, jint uid, int encrypt) {
	if (message == NULL) return NULL;
	char table[ALPHABET_SIZE + 1];
	substitutionAlphabet(uid, table);
	const char *from = encrypt ? ALPHABET : table;
	const char *to = encrypt ? table : ALPHABET;
	const char *text = (*env)->GetStringUTFChars(env, message, NULL);
	size_t length = strlen(text);
	char *out = malloc(length + 1);
	for (size_t i = 0; i < length; i++) {
		int index = alphabetIndex(from, text[i]);
		out[i] = index < 0 ? text[i] : to[index];
	}
	out[length] = 0;
	(*env)->ReleaseStringUTFChars(env, message, text);
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

static jbyteArray xorBytes(JNIEnv *env, jbyteArray message) {
	if (message == NULL) return NULL;
	jsize length = (*env)->GetArrayLength(env, message);
	jbyte *bytes = (*env)->GetByteArrayElements(env, message, NULL);
	unsigned int state = 0x9E3779B9u;
	for (jsize i = 0; i < length; i++) {
		state = state * 1103515245u + 12345u;
		bytes[i] ^= (jbyte) (state >> 16);
	}
	jbyteArray result = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, result, 0, length, bytes);
	(*env)->ReleaseByteArrayElements(env, message, bytes, JNI_ABORT);
	return result;
}

static void throwException(JNIEnv *env, const char *message) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_encryptUniqueMessageScheme4(JNIEnv *env, jclass type, jstring message, jint uid) {
	return substituteText(env, message, uid, 1);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_decryptUniqueMessageScheme4(JNIEnv *env, jclass type, jstring message, jint uid) {
	return substituteText(env, message, uid, 0);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_encryptUniqueMessageScheme5(JNIEnv *env, jclass type, jstring message, jint uid) {
	return shiftText(env, message, uid, SCHEME_5_STEP, 1);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_decryptUniqueMessageScheme5(JNIEnv *env, jclass type, jstring message, jint uid) {
	return shiftText(env, message, uid, SCHEME_5_STEP, -1);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_encyptAbacusMessageScheme2(JNIEnv *env, jclass type, jstring message) {
	return shiftText(env, message, SCHEME_2_KEY, SCHEME_2_STEP, 1);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_decryptAbacusMessageScheme2(JNIEnv *env, jclass type, jstring message) {
	return shiftText(env, message, SCHEME_2_KEY, SCHEME_2_STEP, -1);
}

JNIEXPORT jbyteArray JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_encryptAbacusBinaryMessage(JNIEnv *env, jclass type, jbyteArray message) {
	return xorBytes(env, message);
}

JNIEXPORT jbyteArray JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_decryptAbacusBinaryMessage(JNIEnv *env, jclass type, jbyteArray message) {
	return xorBytes(env, message);
}

JNIEXPORT jbyteArray JNICALL Java_hk_com_torvoria_android_lib_AbacusCryptoEngine_processPublicKeyData(JNIEnv *env, jclass type, jbyteArray message, jint mode) {
	if (message == NULL) return NULL;
	BIO *bio = BIO_new_mem_buf(PUBLIC_KEY, -1);
	RSA *rsa = PEM_read_bio_RSA_PUBKEY(bio, NULL, NULL, NULL);
	BIO_free(bio);
	if (rsa == NULL) {
		throwException(env, "The public key cannot be read !");
		return NULL;
	}
	int keySize = RSA_size(rsa);
	int inBlock = mode == ENCRYPT_MODE ? keySize - RSA_PKCS1_PADDING_SIZE : keySize;
	jsize length = (*env)->GetArrayLength(env, message);
	jbyte *input = (*env)->GetByteArrayElements(env, message, NULL);
	unsigned char *output = malloc(((size_t) length / inBlock + 1) * keySize);
	size_t outLength = 0;
	const char *error = NULL;
	for (jsize offset = 0; offset < length && error == NULL; offset += inBlock) {
		int size = length - offset < inBlock ? length - offset : inBlock;
		int done = mode == ENCRYPT_MODE
				? RSA_public_encrypt(size, (unsigned char *) input + offset, output + outLength, rsa, RSA_PKCS1_PADDING)
				: RSA_public_decrypt(size, (unsigned char *) input + offset, output + outLength, rsa, RSA_PKCS1_PADDING);
		if (done < 0) {
			error = mode == ENCRYPT_MODE ? "The data cannot be encrypted !" : "The data cannot be decrypted !";
		} else {
			outLength += done;
		}
	}
	(*env)->ReleaseByteArrayElements(env, message, input, JNI_ABORT);
	RSA_free(rsa);
	jbyteArray result = NULL;
	if (error != NULL) {
		throwException(env, error);
	} else {
		result = (*env)->NewByteArray(env, (jsize) outLength);
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) outLength, (jbyte *) output);
	}
	free(output);
	return result;
}
