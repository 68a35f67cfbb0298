// Flat board and pieces over the background quad; "render" draws the same picture with shaded pieces.
#version 120

varying vec2 uv;
varying vec2 position;

void main()
{
    uv = gl_MultiTexCoord0.xy;
    position = gl_Vertex.xy;
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}

----- fragment
#version 120

uniform sampler2D background;
uniform int piecesCount;
// (x, y, z, owner): x and z the cell centre on a board from -2 to 2, y the height
uniform vec4 pieces[17];

varying vec2 uv;
varying vec2 position;

// The same colours as Server.PLAYER_COLORS
vec3 playerColor(float owner)
{
    if (owner < 1.5) return vec3(0.17, 0.95, 0.32);
    if (owner < 2.5) return vec3(0.81, 0.58, 0.46);
    if (owner < 3.5) return vec3(0.77, 0.45, 0.89);
    return vec3(0.71, 0.73, 0.76);
}

void main()
{
    vec3 color = texture2D(background, uv).rgb;

    // The board sits right of the scoreboard; column 0 is left and row 0 at the top.
    vec2 p = (position - vec2(0.4, 0.0)) / vec2(0.56, 0.75) * 2.0;
    if (max(abs(p.x), abs(p.y)) < 2.0)
    {
        vec2 cell = floor((p + 2.0) * 1.75);
        color = mix(vec3(0.86, 0.8, 0.68), vec3(0.42, 0.3, 0.22), mod(cell.x + cell.y, 2.0));
    }

    // a piece is drawn over the ones lower than it: a hopping piece over the one it captures
    float top = -1.0;
    for (int i = 0; i < 17; i++)
    {
        if (i >= piecesCount) break;
        vec2 d = p - vec2(-pieces[i].x, -pieces[i].z);
        // larger while hopping, fading while sinking
        float radius = 0.22 * (1.0 + max(pieces[i].y, 0.0));
        float alpha = clamp(1.0 + pieces[i].y / 0.6, 0.0, 1.0);
        if (length(d) < radius && pieces[i].y >= top)
        {
            color = mix(color, playerColor(pieces[i].w), alpha);
            top = pieces[i].y;
        }
    }

    gl_FragColor = vec4(color, 1.0);
}
