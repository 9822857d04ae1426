/*
 * libjnilibrary: the native side of com.torvovex.jnilibrary.LoadUtils.load. It reads a Wavefront
 * OBJ file (v, vt, vn and f lines) into an ObjData triangle list that ModelGroup draws with
 * glDrawArrays: 3 floats a vertex and a normal, 2 a texture coordinate.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    float *data;
    int size;
    int capacity;
} FloatList;

static void add(FloatList *list, float value)
{
    if (list->size == list->capacity) {
        list->capacity = list->capacity ? list->capacity * 2 : 256;
        list->data = realloc(list->data, list->capacity * sizeof(float));
    }
    list->data[list->size++] = value;
}

/* Appends the n floats of the 1-based element index of from; zeros when the face gives none. */
static void copy(FloatList *to, const FloatList *from, int n, int index)
{
    int i;
    for (i = 0; i < n; i++)
        add(to, index > 0 && index * n <= from->size ? from->data[(index - 1) * n + i] : 0);
}

static jfloatArray toArray(JNIEnv *env, const FloatList *list)
{
    jfloatArray array = (*env)->NewFloatArray(env, list->size);
    (*env)->SetFloatArrayRegion(env, array, 0, list->size, list->data);
    return array;
}

/*
 * scale multiplies every position; offsetX and offsetY are then added to x and y.
 * Faces of more than 3 corners are cut into a fan of triangles about their first corner.
 */
JNIEXPORT jobject JNICALL Java_com_torvovex_jnilibrary_LoadUtils_load(JNIEnv *env, jclass clazz,
        jstring fileName, jfloat scale, jfloat offsetX, jfloat offsetY)
{
    FloatList positions = {0}, uvs = {0}, norms = {0}, verts = {0}, texCoords = {0}, normals = {0};
    char line[4096];
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *file = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (file == NULL)
        return NULL;

    while (fgets(line, sizeof(line), file) != NULL) {
        float x = 0, y = 0, z = 0;
        char key[4], *token;
        int end = 0;
        if (sscanf(line, "%3s%n", key, &end) < 1)
            continue;
        if (strcmp(key, "v") == 0 && sscanf(line + end, "%f %f %f", &x, &y, &z) == 3) {
            add(&positions, x * scale + offsetX);
            add(&positions, y * scale + offsetY);
            add(&positions, z * scale);
        } else if (strcmp(key, "vt") == 0 && sscanf(line + end, "%f %f", &x, &y) == 2) {
            add(&uvs, x);
            add(&uvs, y);
        } else if (strcmp(key, "vn") == 0 && sscanf(line + end, "%f %f %f", &x, &y, &z) == 3) {
            add(&norms, x);
            add(&norms, y);
            add(&norms, z);
        } else if (strcmp(key, "f") == 0) {
            int corners[3][3], count = 0;
            for (token = strtok(line + end, " \t\r\n"); token != NULL; token = strtok(NULL, " \t\r\n")) {
                int *c = corners[count < 2 ? count : 2], k;
                c[0] = c[1] = c[2] = 0;
                if (sscanf(token, "%d/%d/%d", &c[0], &c[1], &c[2]) < 3 && sscanf(token, "%d//%d", &c[0], &c[2]) < 2)
                    sscanf(token, "%d/%d", &c[0], &c[1]);
                if (++count < 3)
                    continue;
                for (k = 0; k < 3; k++) {
                    copy(&verts, &positions, 3, corners[k][0]);
                    copy(&texCoords, &uvs, 2, corners[k][1]);
                    copy(&normals, &norms, 3, corners[k][2]);
                }
                memcpy(corners[1], corners[2], sizeof(corners[2]));
            }
        }
    }
    fclose(file);

    jclass objDataClass = (*env)->FindClass(env, "com/torvovex/jnilibrary/ObjData");
    jobject data = (*env)->NewObject(env, objDataClass, (*env)->GetMethodID(env, objDataClass, "<init>", "()V"));
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, objDataClass, "count", "I"), verts.size / 3);
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, objDataClass, "verts", "[F"), toArray(env, &verts));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, objDataClass, "texCoords", "[F"), toArray(env, &texCoords));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, objDataClass, "normals", "[F"), toArray(env, &normals));
    free(positions.data);
    free(uvs.data);
    free(norms.data);
    free(verts.data);
    free(texCoords.data);
    free(normals.data);
    return data;
}
