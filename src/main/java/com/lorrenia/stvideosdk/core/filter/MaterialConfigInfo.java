/*
 * Gson-mapped bean for a 3D model: the JSON keys lightList, meshInfoList and materialList fill
 * three lists of lights, mesh bindings and materials. MeshInfo ties a mesh_id to a material_id,
 * the same key MaterialInfo carries, so meshes and materials are joined by that number.
 * MaterialInfo holds both ambient/diffuse/specular colours with shininess and
 * albedo/roughness/metallic/ao values, next to an int materialType. The class also declares two
 * material type constants, 1 and 2.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 3D 模型配置信息Bean
 */

public class MaterialConfigInfo {

    /**
     * Two material type values, 1 and 2, declared beside the int materialType field of
     * MaterialInfo.
     */
    public static final int MATERIAL_TYPE_PHONG = 1;
    public static final int MATERIAL_TYPE_PBR = 2;

    /**
     * The JSON key is lightList, not the field name, so renaming the key breaks parsing while
     * renaming the field does not.
     */
    @SerializedName("lightList")
    public List<LightInfo> lightInfoList;
    @SerializedName("meshInfoList")
    public List<MeshInfo> meshInfoList;
    @SerializedName("materialList")
    public List<MaterialInfo> materialInfoList;

    /**
     * One light: RGB ambient, diffuse and specular colours, a position and a direction, inner and
     * outer cone angles, and constant, linear and quadratic attenuation terms, each float
     * defaulting to 0 when its key is absent.
     */
    public static class LightInfo {

        @SerializedName("lightType")
        public int lightType;

        @SerializedName("ambientR")
        public float ambientR;
        @SerializedName("ambientG")
        public float ambientG;
        @SerializedName("ambientB")
        public float ambientB;

        @SerializedName("diffuseR")
        public float diffuseR;
        @SerializedName("diffuseG")
        public float diffuseG;
        @SerializedName("diffuseB")
        public float diffuseB;

        @SerializedName("specularR")
        public float specularR;
        @SerializedName("specularG")
        public float specularG;
        @SerializedName("specularB")
        public float specularB;

        @SerializedName("positionX")
        public float positionX;
        @SerializedName("positionY")
        public float positionY;
        @SerializedName("positionZ")
        public float positionZ;

        @SerializedName("directionX")
        public float directionX;
        @SerializedName("directionY")
        public float directionY;
        @SerializedName("directionZ")
        public float directionZ;

        @SerializedName("angleInnerCone")
        public float angleInnerCone;
        @SerializedName("angleOuterCone")
        public float angleOuterCone;

        @SerializedName("attenuationConstant")
        public float attenuationConstant;
        @SerializedName("attenuationLinear")
        public float attenuationLinear;
        @SerializedName("attenuationQuadratic")
        public float attenuationQuadratic;

    }

    /**
     * Joins a mesh to a material by number; material_id is meant to match a
     * MaterialInfo.material_id in the same config.
     */
    public static class MeshInfo {
        @SerializedName("material_id")
        public int material_id;
        @SerializedName("mesh_id")
        public int mesh_id;
    }

    /**
     * One material, keyed by material_id, with colour, surface and texture fields; keys missing
     * from the JSON leave floats at 0 unless an initializer below says otherwise.
     */
    public static class MaterialInfo {

        @SerializedName("material_id")
        public int material_id;

        @SerializedName("materialType")
        public int materialType;

        @SerializedName("ambientR")
        public float ambientR;
        @SerializedName("ambientG")
        public float ambientG;
        @SerializedName("ambientB")
        public float ambientB;

        @SerializedName("diffuseR")
        public float diffuseR;
        @SerializedName("diffuseG")
        public float diffuseG;
        @SerializedName("diffuseB")
        public float diffuseB;

        @SerializedName("specularR")
        public float specularR;
        @SerializedName("specularG")
        public float specularG;
        @SerializedName("specularB")
        public float specularB;

        @SerializedName("albedoR")
        public float albedoR;
        @SerializedName("albedoG")
        public float albedoG;
        @SerializedName("albedoB")
        public float albedoB;

        @SerializedName("shininess")
        public float shininess;
        @SerializedName("roughness")
        public float roughness;
        @SerializedName("metallic")
        public float metallic;
        @SerializedName("ao")
        public float ao;
        /**
         * No initializer, so a config that omits alpha gets 0 rather than an opaque value.
         */
        @SerializedName("alpha")
        public float alpha;

        /**
         * Texture paths start as empty strings, and Gson keeps that value when a key is missing
         * because the class has a no-arg constructor; an explicit JSON null still sets the field
         * to null.
         */
        @SerializedName("ambient_texture")
        public String ambient_texture = "";
        @SerializedName("diffuse_texture")
        public String diffuse_texture = "";
        @SerializedName("specular_texture")
        public String specular_texture = "";
        @SerializedName("alpha_texture")
        public String alpha_texture = "";
        @SerializedName("albedo_texture")
        public String albedo_texture = "";
        @SerializedName("metallic_texture")
        public String metallic_texture = "";
        @SerializedName("roughness_texture")
        public String roughness_texture = "";
        @SerializedName("normal_texture")
        public String normal_texture = "";
        @SerializedName("ao_texture")
        public String ao_texture = "";

        /**
         * Defaults to 1.0 so a config without pbr_color_factor keeps colours unscaled.
         */
        @SerializedName("pbr_color_factor")
        public float pbr_color_factor = 1.0f;
    }

}
