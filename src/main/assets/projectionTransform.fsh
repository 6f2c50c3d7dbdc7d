precision mediump float;
uniform sampler2D image;
varying vec3 vTexCoord;

void main() {
    gl_FragColor = texture2D(image, vTexCoord.xy / vTexCoord.z);
}
