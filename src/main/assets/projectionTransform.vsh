attribute vec4 position;
attribute vec3 texCoord;
varying vec3 vTexCoord;

void main() {
    gl_Position = position;
    vTexCoord = texCoord;
}
